/*
 * A text field bound by reflection to a field of target. The initial text is taken from the
 * field's value. Every document change is written back, parsed to byte, int or long when the field
 * has that type.
 */
import java.lang.reflect.Field;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class v2BoundTextField extends JTextField {
    private final Object target;
    private Field field = null;

    public v2BoundTextField(Object target, String fieldName, int columns) {
        super(columns);
        this.target = target;
        try {
            Field f = target.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            field = f;

            Object val = f.get(target);
            if (val != null) {
                setText(val.toString());
            }
        } catch (Exception ignored) {}

        // Insert, remove and attribute changes all sync, so each keystroke writes. The
        // constructor's setText happens before this listener exists.
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { sync(); }

            @Override
            public void removeUpdate(DocumentEvent e) { sync(); }

            @Override
            public void changedUpdate(DocumentEvent e) { sync(); }
        });
    }

    /**
     * Unparsable text keeps the last good value. Typing "12a" into an int field leaves 12 from the
     * previous keystroke, and emptying the field leaves the last number too. "300" is out of range
     * for a byte and is ignored. Fields of other non-String types, such as double, reject the raw
     * string in the same way.
     */
    private void sync() {
        String text = getText();
        Class<?> type = field.getType();

        try {
            if (type == String.class) {
                field.set(target, text);

            } else if (type == byte.class || type == Byte.class) {
                field.set(target, Byte.parseByte(text));

            } else if (type == int.class || type == Integer.class) {
                field.set(target, Integer.parseInt(text));

            } else if (type == long.class || type == Long.class) {
                field.set(target, Long.parseLong(text));

            } else {
                // все остальные без парсинга
                field.set(target, text);
            }

        } catch (Exception ignored) {
            // неразобранный ввод не меняет поле
        }
    }
}
