import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A10: "Сохранить сейвы" / "Восстановить сейвы" copy every game's saves folder into the chosen
 * folder and back (robocopy: the stand-in of stubs/bin on PATH).
 */
class SavesBackupTest {
    @TempDir
    Path backup;

    // saves paths go through v2SaveFolderService.resolveSavePath, which turns '/' into '\\': here
    // only a name in the working folder stays a path
    private final String prefix = "savesbackup-" + System.nanoTime();
    private final Path one = Path.of(prefix + "-one");
    private final Path two = Path.of(prefix + "-two");

    @AfterEach
    void removeSaves() throws Exception {
        FileUtils.deleteDirectory(one.toFile());
        FileUtils.deleteDirectory(two.toFile());
    }

    /**
     * The text of the message dialog that shows up next, which is then closed.
     */
    private static String nextDialog() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane pane) {
                    String text = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeAndWait(d::dispose);
                    return text;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    void savesOfEachGameGoIntoTheFolderAndBack() throws Exception {
        Files.createDirectories(one.resolve("sub"));
        Files.writeString(one.resolve("sub").resolve("slot1.sav"), "one-1");
        Files.createDirectories(two);
        Files.writeString(two.resolve("profile.cfg"), "two-1");
        Main app = new Main();
        app.settings = GameLibraryTest.newSettings();
        app.settings.games = new TreeSet<>(List.of(
                new v2GameInfo("Game: One", "", one.toString(), "", true),
                new v2GameInfo("Game Two", "", two.toString(), "", false),
                new v2GameInfo("No Saves", "", prefix + "-none", "", true),
                new v2GameInfo("No Path", "", "", "", true)));

        SwingUtilities.invokeLater(() -> app.gamesSavesBackup(backup.toString(), true));
        String saved = nextDialog();
        assertTrue(saved.contains("завершено. Игр: 2"), saved);
        assertTrue(saved.contains("Нет папки сейвов: No Saves"), saved);
        assertEquals("one-1", Files.readString(backup.resolve("Game_ One").resolve("sub").resolve("slot1.sav")));
        assertEquals("two-1", Files.readString(backup.resolve("Game Two").resolve("profile.cfg")));

        Files.writeString(one.resolve("sub").resolve("slot1.sav"), "one-2, played on");
        FileUtils.deleteDirectory(two.toFile());
        SwingUtilities.invokeLater(() -> app.gamesSavesBackup(backup.toString(), false));
        String restored = nextDialog();
        assertTrue(restored.contains("Восстановление сейвов из " + backup + " завершено. Игр: 2"), restored);
        assertTrue(restored.contains("Нет копии сейвов: No Saves"), restored);
        assertEquals("one-1", Files.readString(one.resolve("sub").resolve("slot1.sav")));
        assertEquals("two-1", Files.readString(two.resolve("profile.cfg")));
    }

    @Test
    void noFolderOrNoLibraryIsRefused() throws Exception {
        Main app = new Main();
        app.settings = GameLibraryTest.newSettings();
        SwingUtilities.invokeLater(() -> app.gamesSavesBackup(backup.toString(), true));
        assertEquals("Библиотека игр еще не прочитана", nextDialog());
        app.settings.games = new TreeSet<>();
        SwingUtilities.invokeLater(() -> app.gamesSavesBackup(" ", false));
        assertEquals("Не указана папка настоечных сейвов", nextDialog());
    }
}
