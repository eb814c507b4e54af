import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bot server's commands as Main.onServerMessage runs them; the answers go to a connection
 * whose sending is recorded. #restart, #exit and get_logs run in a JVM of their own, with a
 * shutdown stand-in first on PATH and no name resolving.
 */
class ServerCommandsTest {
    static final String ANSWER = "#answer:pc-1:sess-1:";

    @TempDir
    Path dir;
    Main main;
    Recorder connection;

    /**
     * The settings of a PC without settings.json or tray: the fields the commands read.
     */
    static v2Settings newSettings(Path dir) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        v2Settings s = (v2Settings) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, v2Settings.class);
        s.pcGuid = "pc-1";
        s.sessionUUID = "sess-1";
        s.userId = "42";
        s.pcName = "test-pc";
        s.mtsName = "mts-7";
        s.chat = true;
        s.rdsWrtcPath = "";
        s.videoPath = dir.resolve("video").toString();
        s.dbPath = dir.resolve("UserGame.db").toString();
        s.adminUser = "";
        s.yaPlayHostPath = "";
        return s;
    }

    static class Recorder extends v2ConnectionManager {
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

        Recorder(v2Settings settings) {
            super(settings, () -> { }, () -> { });
        }

        @Override
        public void sendAnswer(String answer) {
            sent.add(answer);
        }

        String next() throws InterruptedException {
            String line = sent.poll(10, TimeUnit.SECONDS);
            assertNotNull(line, "no answer was sent");
            return line;
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        main = new Main();
        main.settings = newSettings(dir);
        connection = new Recorder(main.settings);
        main.connectionManager = connection;
    }

    void receive(String line) {
        main.onServerMessage(v2ServerMessage.parse(connection, line));
    }

    @Test
    void sendWssMessageTellsWhetherTheLineWentToTheConnection() throws Exception {
        assertTrue(main.sendWssMessage("#site_save_status:pc-1:sess-1:{}"));
        assertEquals("#site_save_status:pc-1:sess-1:{}", connection.next());
        main.connectionManager = new v2ConnectionManager(main.settings, () -> { }, () -> { });
        assertFalse(main.sendWssMessage("#site_save_status:pc-1:sess-1:{}"));
    }

    @Test
    void execRunsTheCommandAndAnswersItsResult() throws Exception {
        Path file = dir.resolve("done.txt");
        receive("#exec:pc-1:7:{\"lines\":[\"sh\",\"-c\",\"echo ok > " + file + "\"]}");
        assertEquals(ANSWER + "7:42:команда sh -c echo ok > " + file + " выполнена на test-pc", connection.next());
        assertEquals("ok", Files.readString(file).trim());
    }

    @Test
    void failedCommandsAreAnsweredWithTheirError() throws Exception {
        receive("#exec:pc-1:8:{\"lines\":[\"false\"]}");
        assertEquals(ANSWER + "8:42:Выполнение команды упало с кодом: 1", connection.next());
        receive("#exec:pc-1:9:[1,2]");
        assertEquals(ANSWER + "9:42:не удалось распарсить JSON из сообщения сервера ", connection.next());
        receive("#lib:pc-1:10:not json");
        assertTrue(connection.next().startsWith(ANSWER + "10:42:не удалось разобрать args команды #lib"));
    }

    @Test
    void alarmShowsItsText() throws Exception {
        receive("#alarm:pc-1:11:Перезагрузка через 5 минут");
        JDialog dialog = awaitDialog("Уведомление");
        assertTrue(texts(dialog).contains("Перезагрузка через 5 минут"));
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertTrue(connection.sent.isEmpty());
    }

    @Test
    void chatAsksThePlayerAndAnswersTheReply() throws Exception {
        receive("#chat:pc-1:12:Как дела?");
        JDialog dialog = awaitDialog("Сообщение от владельца");
        assertTrue(texts(dialog).contains("Как дела?"));
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class, f -> true).setText("всё хорошо");
            // The first button is OK, whatever its text in this locale.
            find(dialog, AbstractButton.class, b -> true).doClick();
        });
        assertEquals(ANSWER + "12:42:всё хорошо", connection.next());
    }

    @Test
    void chatIsRefusedWhenTheSettingIsOff() throws Exception {
        main.settings.chat = false;
        receive("#chat:pc-1:13:Как дела?");
        assertEquals(ANSWER + "13:42:диалог с владельцем выключен в настройках test-pc", connection.next());
        assertNull(openDialog("Сообщение от владельца"));
    }

    @Test
    void libChangesTheGameLibrary() throws Exception {
        String db = "jdbc:sqlite:" + main.settings.dbPath;
        try (Connection c = DriverManager.getConnection(db)) {
            c.createStatement().execute("CREATE TABLE games (id INTEGER PRIMARY KEY, name TEXT, path TEXT, saves_path TEXT, version TEXT, enabled INTEGER)");
        }
        Path exe = Files.createFile(dir.resolve("game.exe"));
        receive("#lib:pc-1:14:{\"g_name\":\"Doom\",\"steam\":0,\"s_path\":\"USER$/Doom\",\"g_exe\":\"" + exe + "\",\"chosen\":1}");
        receive("#lib:pc-1:15:{\"g_name\":\"Quake\",\"steam\":0,\"s_path\":\"q\",\"g_exe\":\"" + dir.resolve("missing.exe") + "\",\"chosen\":1}");
        assertEquals("#lib_answer:pc-1:sess-1:15:42:файл " + dir.resolve("missing.exe") + " для Quake на test-pc отсутствует", connection.next());
        try (Connection c = DriverManager.getConnection(db);
             ResultSet rs = c.createStatement().executeQuery("SELECT name, path, saves_path, enabled FROM games")) {
            assertTrue(rs.next());
            assertEquals("Doom|" + exe + "|USER$/Doom|1", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getInt(4));
            assertFalse(rs.next());
        }
        // the library is read again after the change; the test folder stays until that ends
        for (int i = 0; i < 100 && (main.settings.games == null || main.settings.games.stream().noneMatch(g -> g.gName.equals("Doom"))); i++) Thread.sleep(100);
        assertTrue(main.settings.games.stream().anyMatch(g -> g.gName.equals("Doom")));
    }

    @Test
    void rdsClientIsStartedAndStopped() throws Exception {
        receive("rds_on:pc-1:16");
        assertEquals(ANSWER + "16:42:путь к rds-wrtc.exe еще не определен", connection.next());

        Path started = dir.resolve("started");
        Path client = dir.resolve("rds-wrtc.exe");
        Files.writeString(client, "#!/bin/sh\ntouch " + started + "\n");
        assertTrue(client.toFile().setExecutable(true));
        main.settings.rdsWrtcPath = client.toString();
        receive("rds_on:pc-1:17");
        for (int i = 0; i < 100 && !Files.exists(started); i++) Thread.sleep(100);
        assertTrue(Files.exists(started));

        // taskkill is Windows': here its absence is the failure that gets answered.
        receive("rds_off:pc-1:18");
        assertTrue(connection.next().startsWith(ANSWER + "18:42:Cannot run program \"taskkill\""));
    }

    @Test
    void mtsPromoParseAnswersTheMtsName() throws Exception {
        receive("mts_promo_parse:pc-1:19:promo");
        assertEquals(ANSWER + "19:42:mts-7", connection.next());
        main.settings.mtsName = " ";
        receive("mts_promo_parse:pc-1:20:promo");
        assertEquals(ANSWER + "20:42:имя ПК на МТС Fog Play не указано на test-pc", connection.next());
    }

    @Test
    void restartCallsShutdown() throws Exception {
        Harness.Result result = Harness.run(dir, "#restart:pc-1:21", "shutdown.args");
        assertEquals(3, result.exitCode, result.output);
        assertEquals("-t 0 -r -f", Files.readString(dir.resolve("shutdown.args")).trim());
    }

    @Test
    void exitEndsTheProgram() throws Exception {
        Harness.Result result = Harness.run(dir, "#exit:pc-1:22", "never");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("выход по команде сервера"), result.output);
    }

    @Test
    void getLogsCollectsTheHostLogsForTheSession() throws Exception {
        Harness.Result result = Harness.run(dir, "get_logs:pc-1:23:site-42", "video/logs/latest/*.zip");
        assertEquals(3, result.exitCode, result.output);
        // No name resolves in the harness, so the upload fails and the zip is kept locally.
        try (Stream<Path> files = Files.list(dir.resolve("video/logs/latest"))) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("yaplay-host-logs_\\d{8}_\\d{6}_ssite-42\\.zip")), result.output);
        }
    }

    static JDialog openDialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
        }
        return null;
    }

    static JDialog awaitDialog(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            JDialog d = openDialog(title);
            if (d != null) return d;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (T c : all(root, type)) if (test.test(c)) return c;
        throw new AssertionError("no " + type.getSimpleName());
    }

    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) result.add(type.cast(c));
            if (c instanceof Container inner) result.addAll(all(inner, type));
        }
        return result;
    }

    static List<String> texts(Container root) {
        List<String> result = new ArrayList<>();
        for (JLabel label : all(root, JLabel.class)) result.add(label.getText());
        return result;
    }

    /**
     * A JVM that receives one line, waits for a file its command makes and ends with 3.
     */
    public static class Harness {
        record Result(int exitCode, String output) {
        }

        static Result run(Path dir, String line, String awaitedGlob) throws Exception {
            Path bin = Files.createDirectories(dir.resolve("bin"));
            Path shutdown = bin.resolve("shutdown");
            Files.writeString(shutdown, "#!/bin/sh\necho \"$@\" > " + dir.resolve("shutdown.args") + "\n");
            assertTrue(shutdown.toFile().setExecutable(true));
            Path hosts = Files.writeString(dir.resolve("hosts"), "");
            ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djdk.net.hosts.file=" + hosts, "-cp", System.getProperty("java.class.path"),
                    Harness.class.getName(), dir.toString(), line, awaitedGlob);
            pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
            pb.redirectErrorStream(true);
            Process process = pb.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            return new Result(process.exitValue(), output);
        }

        public static void main(String[] args) throws Exception {
            // This machine's own shutdown must never be reached.
            if (!Files.isExecutable(Path.of(System.getenv("PATH").split(":")[0], "shutdown"))) System.exit(4);
            Main.app = new Main();
            Main.app.settings = newSettings(Path.of(args[0]));
            Recorder recorder = new Recorder(Main.app.settings);
            Main.app.connectionManager = recorder;
            Main.app.onServerMessage(v2ServerMessage.parse(recorder, args[1]));
            Path dir = Path.of(args[0]);
            PathMatcher awaited = FileSystems.getDefault().getPathMatcher("glob:" + args[2]);
            for (int i = 0; i < 300; i++) {
                try (Stream<Path> files = Files.walk(dir)) {
                    if (files.anyMatch(p -> awaited.matches(dir.relativize(p)))) break;
                }
                Thread.sleep(100);
            }
            recorder.sent.forEach(s -> System.out.println("SENT " + s));
            System.exit(3);
        }
    }
}
