import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The host's Apollo web page: opened in the system browser, and beside it a small window with the
 * address, login and password to sign in with, each with a button that copies it.
 */
public class v2ApolloBrowser extends JDialog {

    public v2ApolloBrowser(Window owner, String url, String user, String password) throws IOException {
        super(owner, "Вход в Apollo");
        // throws when there is no system browser; the caller shows its own error then
        Desktop.getDesktop().browse(URI.create(url));

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 0;
        String[][] rows = {{"Адрес", url}, {"Логин", user}, {"Пароль", password}};
        for (String[] row : rows) {
            constraints.gridx = 0;
            panel.add(new JLabel(row[0]), constraints);
            JTextField field = new JTextField(row[1], 25);
            field.setEditable(false);
            constraints.gridx = 1;
            panel.add(field, constraints);
            JButton copyButton = new JButton("Копировать");
            copyButton.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(row[1]), null));
            constraints.gridx = 2;
            panel.add(copyButton, constraints);
            constraints.gridy++;
        }
        JButton closeButton = new JButton("Закрыть");
        closeButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);
        constraints.gridx = 0;
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.EAST;
        panel.add(buttons, constraints);

        setContentPane(panel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
