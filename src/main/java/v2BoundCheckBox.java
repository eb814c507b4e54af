/*
 * A checkbox tied by reflection to a boolean field of target: it shows the field's value when
 * built and writes the selection back on every action event.
 */
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;

import javax.swing.JCheckBox;

public class v2BoundCheckBox extends JCheckBox {
    private final Object target;
    private Field field = null;

    public v2BoundCheckBox(Object target, String fieldName, String text) {
        super(text);
        this.target = target;
        try {
            // The field must be declared on target's own class, not a superclass. If lookup fails,
            // field stays null, every later sync throws and is swallowed, and the box is left
            // unbound.
            Field f = target.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            field = f;

            Object val = f.get(target);
            if (val != null) {
                setSelected((Boolean) val);
            }
        } catch (Exception ignored) {
        }

        // Registered after the initial setSelected, so loading the value does not write it back.
        addActionListener(e -> sync());
    }

    /** Программное действие МОДЕЛИ/КОНТРОЛЛЕРА.
     *  Компонент "нажимается", бросает ActionEvent,
     *  его слушатели срабатывают. Обработчик единый. */
    public void fireProgramAction() {
        // Runs the listeners without toggling the selection, so sync writes the current state.
        fireActionPerformed(
                new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand())
        );
    }

    private void sync() {
        try {
            field.set(target, isSelected());
        } catch (Exception ignored) {
        }
    }
}
