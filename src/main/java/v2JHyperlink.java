/*
 * Swing label drawn as a blue hand-cursor link that darkens while hovered. On click, a URL
 * starting with "http" opens in the browser through Desktop.browse, and any other value opens as a
 * local file through Desktop.open. Failures are logged and shown in an error dialog.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class v2JHyperlink extends JLabel {

    private String url;

    public v2JHyperlink(String text, String url) {
        this(text, url, null);
    }

    /**
     * Replaces the stored url field.
     */
    public void setURL(String url) {
        this.url = url;
    }

    public v2JHyperlink(String text, String url, String tooltip) {
        super(text);
        this.url = url;
        setForeground(Color.BLUE);
        setToolTipText(tooltip);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setForeground(Color.BLUE.darker());
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setForeground(Color.BLUE);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Inside this listener, url is the constructor parameter it captured. The
                    // prefix test also matches "https"; a null url throws here and is reported
                    // like any other failure.
                    if (url.startsWith("http")) {
                        Desktop.getDesktop().browse(new URI(url));
                    } else {
                        Desktop.getDesktop().open(new File(url));
                    }
                } catch (Exception err) {
                    String text = "не удалось открыть ссылку " + url;
                    v2Loger.message(v2Message.newError(text, err));
                    JOptionPane.showMessageDialog(v2JHyperlink.this,
                            text+":\n"+ err.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }
}
