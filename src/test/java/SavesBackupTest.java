import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Сохранить сейвы" / "Восстановить сейвы" copy every game's saves folder into the chosen
 * folder and back (robocopy: the stand-in of stubs/bin on PATH). The saves doctor imports a
 * session's zip from S3 (moto_server) into a game's saves folder, keeping the originals, and puts
 * them back.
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

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test((T) c)) {
                return (T) c;
            }
            if (c instanceof Container inner) {
                T found = find(inner, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JDialog awaitDialog(String title) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) {
                    return d;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    private static void awaitStatus(JDialog dialog, String text) throws Exception {
        JLabel[] status = new JLabel[1];
        for (int i = 0; i < 300; i++) {
            SwingUtilities.invokeAndWait(() -> status[0] = find(dialog, JLabel.class, l -> l.getText() != null && l.getText().startsWith(text)));
            if (status[0] != null) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no status " + text);
    }

    /**
     * The text of the message dialog that shows up next, which is then closed.
     */
    private static String nextDialog() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
                        && d.getContentPane().getComponent(0) instanceof JOptionPane pane) {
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

    @Test
    void savesDoctorImportsAZipOfTheTmpBucketAndPutsTheOriginalsBack() throws Exception {
        int port = SaveQueueTest.freePort();
        Process moto = SaveQueueTest.startMoto(port, "tmp");
        v2SavesDoctor doctor = null;
        JDialog dialog = null;
        try {
            String s3 = "http://127.0.0.1:" + port;
            String session = "0b7c6a52-1f4e-4f55-9a52-3c1b3c7c2a11";
            HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("slot1.sav"));
                out.write("from the cloud".getBytes());
            }
            http.send(HttpRequest.newBuilder(URI.create(s3 + "/tmp/" + session + "/0123456789abcdef.zip"))
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())).build(), HttpResponse.BodyHandlers.discarding());

            Files.createDirectories(one);
            Files.writeString(one.resolve("slot1.sav"), "mine");
            Files.writeString(one.resolve("own.cfg"), "own");
            Main app = new Main();
            app.settings = GameLibraryTest.newSettings();
            app.settings.endpointS3 = s3;
            app.settings.accessKeyS3 = "test";
            app.settings.secretKeyS3 = "test";
            app.settings.games = new TreeSet<>(List.of(new v2GameInfo("Game One", "", one.toString(), "", true)));
            Method answer = Main.class.getDeclaredMethod("onSaveGuidAliasesAnswer", v2ServerMessage.class);
            answer.setAccessible(true);
            answer.invoke(app, v2ServerMessage.parse(null, "#save_guid_aliases_answer:pc-1:1:{\"saveGuidMap\":{\"0123456789abcdef\":[\"Game One\"]}}"));
            app.minioStorageService = new MinioStorageService(app.settings);
            Main.savesDoctorTempStoragePath = backup.resolve("savesDoctor");

            doctor = new v2SavesDoctor(app, app.settings, null);
            for (int key : new int[]{NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_SHIFT, NativeKeyEvent.VC_F2}) {
                doctor.nativeKeyPressed(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 0, key, NativeKeyEvent.CHAR_UNDEFINED));
            }
            dialog = awaitDialog("Менеджер сейвов");
            doctor.onServerMessage(v2ServerMessage.parse(null, "#session_answer:pc-1:5:{\"status\":\"ok\",\"sessionUUID\":\"" + session + "\"}"));
            awaitStatus(dialog, "Найдено объектов: 1.");

            JDialog doctorDialog = dialog;
            SwingUtilities.invokeLater(() -> {
                JList<?> list = find(doctorDialog, JList.class, l -> true);
                list.setSelectedIndex(0);
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, 2, false, MouseEvent.BUTTON1));
            });
            JDialog confirm = awaitDialog("Импорт сейвов");
            SwingUtilities.invokeAndWait(() -> find(confirm, AbstractButton.class, b -> "Импортировать".equals(b.getText())).doClick());
            awaitStatus(dialog, "Сейвы для Game One импортированы.");
            assertEquals("from the cloud", Files.readString(one.resolve("slot1.sav")));
            assertFalse(Files.exists(one.resolve("own.cfg")));
            assertEquals("mine", Files.readString(backup.resolve("savesDoctor").resolve("0123456789abcdef").resolve("slot1.sav")));

            SwingUtilities.invokeAndWait(() -> find(doctorDialog, AbstractButton.class, b -> "Вернуть сейвы из облака МТС".equals(b.getText())).doClick());
            awaitStatus(dialog, "Сейвы из облака МТС возвращены. Игр восстановлено: 1.");
            assertEquals("mine", Files.readString(one.resolve("slot1.sav")));
            assertEquals("own", Files.readString(one.resolve("own.cfg")));
        } finally {
            moto.destroy();
            if (doctor != null) {
                GlobalScreen.removeNativeKeyListener(doctor);
            }
            if (dialog != null) {
                SwingUtilities.invokeAndWait(dialog::dispose);
            }
        }
    }
}
