/*
 * Shows a modal information dialog that closes itself after delayMs milliseconds unless the user
 * closes it first.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class v2AutoClosingMessage {
    public static void show(String message, int delayMs) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog("Уведомление");

        // A one-element array lets the close listener reach a timer that is created after the
        // listener.
        final Timer[] timerRef = new Timer[1];

        // очищаем таймер при закрытии окна, даже если пользователь сам закрыл
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (timerRef[0] != null) {
                    timerRef[0].stop();
                }
            }
        });

        // The timer is single-shot and must start before setVisible, because that modal call
        // blocks until the dialog is disposed.
        timerRef[0] = new Timer(delayMs, e -> dialog.dispose());
        timerRef[0].setRepeats(false);
        timerRef[0].start();

        dialog.setVisible(true);
    }
}
