/*
 * Drives v2YaPlayService through server messages, wired up the way Main wires it. A TestMain
 * records outgoing bot-connection messages, and v2ServerMessage subclasses record the answers sent
 * back. Class-level setup swaps in a settings.json and starts a storage process on a free port
 * that all tests share. Each test gets fresh settings, listener, service and autosaver, with both
 * console streams teed into log so tests can wait for log lines. Most checks poll through
 * SaveQueueTest.waitFor for states, log text, answers or showing splash dialogs; the session end
 * runs in a child JVM whose PATH finds a script named shutdown first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.output.TeeOutputStream;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * YaPlay sessions and the service's window actions through v2YaPlayService as
 * Main joins it; the server's lines are v2ServerMessages whose answers are kept.
 */
class YaPlaySessionTest {
    /**
     * The game GUID, taken from SaveQueueTest.
     */
    static final String GUID = SaveQueueTest.GUID;
    /**
     * Written as the working directory's settings.json for the whole class, and as the child's
     * settings.json in the end-of-session test.
     */
    static final String SETTINGS = "{\"pcGuid\":\"pc-1\",\"userId\":\"42\",\"yaplayShowWallpaper\":\"0\",\"intervalOfChecking\":\"60\"}";
    /**
     * Process started by SaveQueueTest.startMoto on motoPort, shared by every test and stopped in
     * stop().
     */
    static Process moto;
    static int motoPort;
    /**
     * Contents the files had before the class ran; a null previousLastSession means
     * LastSession.json did not exist, so it is deleted afterwards.
     */
    static byte[] previousSettings;
    static byte[] previousLastSession;

    @TempDir
    Path dir;
    v2Settings settings;
    TestMain app;
    v2YaPlayService service;
    /**
     * Answers sent through message(...) instances, in arrival order.
     */
    final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Everything printed to System.out and System.err during a test, read as text by the waits.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream out;
    PrintStream err;

    /**
     * Keeps what would go to the bot connection.
     */
    static class TestMain extends Main {
        /**
         * Messages passed to sendWssMessage, which always reports success.
         */
        final List<String> wss = new CopyOnWriteArrayList<>();

        @Override
        public boolean sendWssMessage(String message) {
            wss.add(message);
            return true;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // writeSettingsJson returns the previous contents, which stop() restores.
        previousSettings = SaveQueueTest.writeSettingsJson(SETTINGS);
        Path lastSession = Path.of("LastSession.json");
        previousLastSession = Files.exists(lastSession) ? Files.readAllBytes(lastSession) : null;
        motoPort = SaveQueueTest.freePort();
        moto = SaveQueueTest.startMoto(motoPort, "tmp");
    }

    @AfterAll
    static void stop() throws Exception {
        // Destroyed, then waited on for up to 10 seconds before the files are restored.
        moto.destroy();
        moto.waitFor(10, TimeUnit.SECONDS);
        SaveQueueTest.restoreSettingsJson(previousSettings);
        Path lastSession = Path.of("LastSession.json");
        if (previousLastSession == null) Files.deleteIfExists(lastSession);
        else Files.write(lastSession, previousLastSession);
    }

    @BeforeEach
    void join() throws Exception {
        // v2Loger writes to System.out, alarms and errors to System.err.
        out = System.out;
        err = System.err;
        // The tee keeps console output visible while collecting it; autoflush sends each line into
        // log at once.
        System.setOut(new PrintStream(new TeeOutputStream(out, log), true));
        System.setErr(new PrintStream(new TeeOutputStream(err, log), true));
        // Fresh settings per test, pointed at the storage port.
        settings = SaveQueueTest.settings(dir, motoPort);
        app = new TestMain();
        // As Main.startSaves and the listener's part join them; the queue worker runs only where
        // a test needs it.
        app.listener = new v2Listener(settings);
        // Held both by the test and by app.yaPlayService.
        service = app.yaPlayService = new v2YaPlayService(app, settings);
        app.autoSaver = new v2AutoSaver(app, settings);
        app.listener.addGamerInListener(app.autoSaver);
    }

    @AfterEach
    void close() throws Exception {
        // Interrupts the autosaver, then restores the console streams saved in join.
        app.autoSaver.interrupt();
        System.setOut(out);
        System.setErr(err);
        // Disposes every window on the EDT and waits for that, so a splash left by one test cannot
        // satisfy splashShows in the next.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    @Test
    void prepareRestoresTheSavesShowsTheSplashAndMovesTheStates() throws Exception {
        // A fresh prefix, so the object key earlier/<GUID>.zip is new in the shared bucket.
        String earlier = UUID.randomUUID().toString();
        Path zip = dir.resolve("up.zip");
        // The zip holds slot1.sav with "level 9", which must appear under saves/Game once
        // restoring is done.
        SaveQueueTest.zip(zip, "slot1.sav", "level 9");
        app.minioStorageService = new MinioStorageService(settings);
        app.minioStorageService.uploadZipWithRetry("tmp", earlier, GUID, zip);
        Path saves = dir.resolve("saves").resolve("Game");

        service.onServerMessage(message("prepare_yaplay_session", "11",
                session(saves, "{\"bucket\":\"tmp\",\"object\":\"" + earlier + "/" + GUID + ".zip\"}")));

        // Restoring is done once the state reaches YAPLAY_MONITORING; the wait allows up to 30
        // seconds.
        SaveQueueTest.waitFor(() -> settings.sessionState == v2SessionState.YAPLAY_MONITORING, 30);
        assertEquals("level 9", Files.readString(saves.resolve("slot1.sav")));
        String text = log.toString();
        // All three transitions must appear in the log, and in this order.
        int preparing = text.indexOf("IDLE -> YAPLAY_PREPARING");
        int restoring = text.indexOf("YAPLAY_PREPARING -> YAPLAY_RESTORING_SAVES");
        int monitoring = text.indexOf("YAPLAY_RESTORING_SAVES -> YAPLAY_MONITORING");
        assertTrue(preparing >= 0 && preparing < restoring && restoring < monitoring, text);
        SaveQueueTest.waitFor(() -> splashShows("Запускаем игровой сеанс"), 10);
        // The queue worker has not passed yet, so the host waits for it.
        SaveQueueTest.waitFor(() -> log.toString().contains("Запуск YaPlayHost отложен"), 10);
        // A successful prepare sends no answer.
        assertTrue(answers.isEmpty(), answers.toString());
    }

    @Test
    void gamerInStartsTheMonitoringAndTheLaunchMessageClosesByItself() throws Exception {
        prepareWithoutSaves();
        // One second, so the splash closing by itself can be awaited below.
        settings.yaPlayLaunchMessageSeconds = 1;

        service.onServerMessage(message("yaplay_gamer_in", "12", "1001"));

        SaveQueueTest.waitFor(() -> splashShows("Игра запущена!"), 10);
        SaveQueueTest.waitFor(() -> log.toString().contains("Запущен мониторинг папок из библиотеки"), 10);
        assertFalse(settings.gamerInTime.isEmpty());
        // Every text starts with "", so this waits until no showing dialog has a text area at all.
        SaveQueueTest.waitFor(() -> !splashShows(""), 10);
    }

    @Test
    void anErrorShownOnAHiddenSplashClosesByItself() throws Exception {
        // The splash was never shown before this call; the error makes it appear and then close
        // after 500 ms.
        new v2YaPlaySplash(app).showErrorAndClose("Не удалось подготовить игровой сеанс.", 500);
        SaveQueueTest.waitFor(() -> splashShows("Не удалось подготовить"), 10);
        SaveQueueTest.waitFor(() -> !splashShows("Не удалось подготовить"), 10);
    }

    /**
     * The end restarts the PC, so it runs in a JVM of its own whose PATH finds a stand-in
     * shutdown first.
     */
    @Test
    void endChecksAndSyncsTheSavesUploadsTheHostLogsAndRestarts() throws Exception {
        // A script named shutdown in dir/bin writes its arguments to shutdown.args; it needs
        // /bin/sh.
        Path bin = Files.createDirectories(dir.resolve("bin"));
        Path shutdown = bin.resolve("shutdown");
        Files.writeString(shutdown, "#!/bin/sh\necho \"$@\" > \"" + dir.resolve("shutdown.args") + "\"\n");
        assertTrue(shutdown.toFile().setExecutable(true));
        // The child's working directory is dir, so a relative settings.json resolves to this copy.
        Files.writeString(dir.resolve("settings.json"), SETTINGS);
        // Entries are made absolute because the child runs in dir, where relative entries would
        // resolve differently.
        String classPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(p -> Path.of(p).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, EndSession.class.getName(), dir.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("child.log").toFile());
        // bin comes first in PATH, so the child finds this shutdown before the system's.
        builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        Process child = builder.start();
        // On timeout the child is killed and the assertion below fails with its log.
        boolean ended = child.waitFor(90, TimeUnit.SECONDS);
        if (!ended) child.destroyForcibly();
        String childLog = SaveQueueTest.read(dir.resolve("child.log"));
        assertTrue(ended && child.exitValue() == 0, childLog);

        // The exact arguments the session end passed to shutdown.
        assertEquals("-t 0 -r -f", SaveQueueTest.read(dir.resolve("shutdown.args")).trim());
        int check = childLog.indexOf("YAPLAY_MONITORING -> YAPLAY_FINAL_CHECK");
        int sync = childLog.indexOf("YAPLAY_FINAL_CHECK -> YAPLAY_SYNC_PENDING");
        int reboot = childLog.indexOf("подготовка к перезагрузке после сессии siteSessionId=1001");
        // Final check, then sync, then reboot preparation, in this order in the child's log.
        assertTrue(check >= 0 && check < sync && sync < reboot, childLog);
        assertTrue(childLog.contains("финальная проверка сейвов: no_changes"), childLog);
        assertTrue(childLog.contains("сейвы сессии перед перезагрузкой обработаны"), childLog);
        // The upload stand-in is not there, so the host logs are kept locally.
        try (Stream<Path> kept = Files.list(dir.resolve("video").resolve("logs").resolve("latest"))) {
            // The kept zip's name carries the siteSessionId 1001.
            assertTrue(kept.anyMatch(p -> p.getFileName().toString().matches("yaplay-host-logs_.*_s1001\\.zip")));
        }
    }

    public static class EndSession {
        public static void main(String[] args) throws Exception {
            Path dir = Path.of(args[0]);
            v2Settings settings = new v2Settings(null, "");
            SaveQueueTest.setShadowRoot(settings, dir.resolve("shadow"));
            settings.videoPath = dir.resolve("video").toString();
            Main app = Main.app = new Main();
            app.settings = settings;
            app.listener = new v2Listener(settings);
            app.yaPlayService = new v2YaPlayService(app, settings);
            app.autoSaver = new v2AutoSaver(app, settings);
            app.listener.addGamerInListener(app.autoSaver);
            // Unlike in join(), the queue worker is started here.
            app.autoSaver.startSaveQueueWorker();

            // A saves value of "null" means there is nothing to restore before monitoring starts.
            app.yaPlayService.onServerMessage(new v2ServerMessage(null, "prepare_yaplay_session", "pc-1", "21",
                    new String[]{session(dir.resolve("saves"), "null")}));
            SaveQueueTest.waitFor(() -> settings.sessionState == v2SessionState.YAPLAY_MONITORING, 30);
            app.yaPlayService.onServerMessage(new v2ServerMessage(null, "yaplay_gamer_in", "pc-1", "22", new String[]{"1001"}));
            // Waits for the autosaver thread to run after gamer-in before the session is ended.
            SaveQueueTest.waitFor(app.autoSaver::isAlive, 10);
            app.yaPlayService.onServerMessage(new v2ServerMessage(null, "end_yaplay_session", "pc-1", "23", new String[]{"1001"}));
            // Up to 60 seconds for the script's file, then exit 0, which the parent requires.
            SaveQueueTest.waitFor(() -> Files.exists(dir.resolve("shutdown.args")), 60);
            System.exit(0);
        }
    }

    @Test
    void hostOnWaitsForTheSaveQueueAndHostOffDropsTheDelayedLaunch() throws Exception {
        // join() does not start the queue worker, so this launch is put off.
        service.onServerMessage(message("yaplay_host_on", "31"));
        SaveQueueTest.waitFor(() -> log.toString().contains("Запуск YaPlayHost отложен"), 10);
        service.onServerMessage(message("yaplay_host_off", "32"));
        SaveQueueTest.waitFor(() -> log.toString().contains("YaPlayHost не остановлен"), 10);

        // Once the worker runs, the launch that was put off finds the host switched off and is
        // dropped.
        app.autoSaver.startSaveQueueWorker();
        SaveQueueTest.waitFor(() -> log.toString().contains("запуск YaPlayHost не нужен, хост выключен"), 20);

        // With the queue through, the host starts at once: its first launch needs the setup key.
        service.onServerMessage(message("yaplay_host_on", "33"));
        SaveQueueTest.waitFor(() -> log.toString().contains("setup key не получен от сервера"), 10);
    }

    @Test
    void siteSaveStatusesCarryTheSessionsSiteIds() throws Exception {
        prepareWithoutSaves();
        // The lookup ignores the GUID's case: the upper-cased form finds the same context,
        // carrying 1001 and 77 from session().
        assertEquals("1001", service.activeSaveQueueContext(GUID.toUpperCase()).siteSessionId);
        assertEquals("77", service.activeSaveQueueContext(GUID).siteUserId);
        // An unknown GUID gives null.
        assertNull(service.activeSaveQueueContext("fedcba9876543210"));
        assertEquals(GUID, service.activeSaveGame().gGuid);

        // An interrupted sender skips the HTTP retries (there is no site here) and falls back to
        // the bot connection, which carries the whole payload.
        Thread.currentThread().interrupt();
        v2SiteSaveTransport.StatusSendResult result;
        try {
            // Explicit ids here; the pending status below takes its ids from the active context
            // instead.
            result = service.sendSaveQueueSiteSaveStatus("uploaded", "save-uuid", GUID, "1001", "77", "");
            service.sendPendingSiteSaveStatus(v2AutoSaver.SaveCheckResult.failed(1, 1, "one folder failed", Set.of(GUID)));
        } finally {
            // Clears the interrupt flag so it does not leak into the rest of the test.
            Thread.interrupted();
        }
        // WSS_QUEUED: the status went through the bot connection.
        assertEquals(v2SiteSaveTransport.StatusSendResult.WSS_QUEUED, result);
        assertEquals(2, app.wss.size(), app.wss.toString());
        // Each line is this prefix followed by a JSON payload.
        String prefix = "#site_save_status:pc-1:" + settings.sessionUUID + ":";
        JSONObject uploaded = payload(app.wss.get(0), prefix);
        assertEquals(List.of("uploaded", "save-uuid", GUID, "1001", "77", ""), List.of(uploaded.get("status"),
                uploaded.get("sessionUUID"), uploaded.get("gGuid"), uploaded.get("siteSessionId"),
                uploaded.get("siteUserId"), uploaded.get("error")));
        JSONObject pending = payload(app.wss.get(1), prefix);
        // The pending status carries the settings' sessionUUID and uses the failure's text as its
        // error.
        assertEquals(List.of("pending", settings.sessionUUID, GUID, "1001", "77", "one folder failed"), List.of(
                pending.get("status"), pending.get("sessionUUID"), pending.get("gGuid"), pending.get("siteSessionId"),
                pending.get("siteUserId"), pending.get("error")));
    }

    @Test
    void incompleteOrUnpreparedSessionsAreRefusedWithAnAnswer() throws Exception {
        // Answer template; the two %s slots take the message id and the text.
        String answer = "#answer:pc-1:" + settings.sessionUUID + ":%s:42:%s";
        String full = session(dir.resolve("saves"), "null");
        // Each case removes or changes one thing in an otherwise complete session.
        assertRefused("prepare_yaplay_session", without(full, "game", "gGuid"),
                answer.formatted("41", "prepare_yaplay_session отклонена: нет поля game.gGuid"));
        assertRefused("prepare_yaplay_session", without(full, null, "saves"),
                answer.formatted("41", "prepare_yaplay_session отклонена: нет поля saves"));
        // A steam game is refused without ownerSteamAccount.
        assertRefused("prepare_yaplay_session", full.replace("\"steam\":false", "\"steam\":true"),
                answer.formatted("41", "prepare_yaplay_session отклонена: нет поля game.ownerSteamAccount"));
        assertRefused("prepare_yaplay_session", without(full, null, "siteSessionId"),
                answer.formatted("41", "prepare_yaplay_session отклонена: нет поля siteSessionId"));
        assertRefused("yaplay_gamer_in", "1001",
                answer.formatted("41", "yaplay_gamer_in отклонена: нет подготовленной сессии YaPlay"));
        // Refused messages leave the state at IDLE.
        assertEquals(v2SessionState.IDLE, settings.sessionState);
        settings.sessionStateChange(v2SessionState.FOGPLAY_MONITORING, "FogPlay");
        // While FogPlay is monitoring, the PC counts as busy.
        assertRefused("prepare_yaplay_session", full,
                answer.formatted("41", "prepare_yaplay_session отклонена: ПК занят, состояние сессии FOGPLAY_MONITORING"));
        settings.sessionStateChange(v2SessionState.FOGPLAY_START_DELAY, "FogPlay");

        // A FogPlay player-in still counting down gives way; saves to restore without S3 fail the session.
        service.onServerMessage(message("prepare_yaplay_session", "42", session(dir.resolve("saves"),
                "{\"bucket\":\"tmp\",\"object\":\"x/" + GUID + ".zip\"}")));
        SaveQueueTest.waitFor(() -> settings.sessionState == v2SessionState.FAILED, 10);
        SaveQueueTest.waitFor(() -> answers.contains(answer.formatted("42",
                "prepare_yaplay_session: не удалось восстановить сейвы игры Test Game")), 10);
    }

    @Test
    void firstLaunchNeedsTheSetupKeyAndApolloPasswordIsReadBesideTheHost() throws Exception {
        // No host path is set yet, so the first launch returns false.
        assertFalse(service.launchHostFirstTime());
        Path host = Files.createDirectories(dir.resolve("host")).resolve("YaPlayHost.exe");
        Files.writeString(host, "");
        settings.yaPlayHostPath = host.toString();
        settings.adminUser = "admin";
        // This key must never show up in log, as checked below.
        settings.yaPlayHostSetupKey = "secret-key-1";
        // Here neither YaEyeDispatcher nor runas exists: the launch fails as its code handles it.
        assertFalse(service.launchHostFirstTime());
        assertTrue(log.toString().contains("первый запуск YaPlayHost не удался"), log.toString());
        assertFalse(log.toString().contains("secret-key-1"));

        // The password is read from Apollo/config/sunshine_state.json next to the host's
        // executable.
        Path state = Files.createDirectories(host.resolveSibling("Apollo").resolve("config")).resolve("sunshine_state.json");
        Files.writeString(state, "{\"username\":\"sunshine\"}");
        Exception noPassword = assertThrows(Exception.class, service::readApolloPassword);
        assertTrue(noPassword.getMessage().contains("нет пароля Apollo"));
        // A leading byte order mark is accepted.
        Files.writeString(state, "\uFEFF{\"username\":\"sunshine\",\"password\":\"pw-123\"}");
        assertEquals("pw-123", service.readApolloPassword());
    }

    // ===== helpers =====

    static String session(Path saves, String savesObject) {
        // siteSessionId is a string and siteUserId a number. sPath is the saves folder, inserted
        // as is, and savesObject is raw JSON, "null" for none.
        return "{\"siteSessionId\":\"1001\",\"siteUserId\":77,\"clientEquipment\":1,\"game\":{\"gGuid\":\"" + GUID
                + "\",\"name\":\"Test Game\",\"sPath\":\"" + saves + "\",\"steam\":false},\"saves\":" + savesObject + "}";
    }

    static String without(String json, String object, String key) throws Exception {
        // With object null the key is removed from the root, otherwise from the named nested
        // object.
        JSONObject root = (JSONObject) new JSONParser().parse(json);
        (object == null ? root : (JSONObject) root.get(object)).remove(key);
        return root.toJSONString();
    }

    void prepareWithoutSaves() throws Exception {
        // No saves, so it reaches YAPLAY_MONITORING without using storage.
        service.onServerMessage(message("prepare_yaplay_session", "10", session(dir.resolve("saves"), "null")));
        SaveQueueTest.waitFor(() -> settings.sessionState == v2SessionState.YAPLAY_MONITORING, 20);
    }

    void assertRefused(String type, String arg, String expected) throws Exception {
        // Clears earlier answers; exactly one answer must arrive, and every case uses message id
        // 41.
        answers.clear();
        service.onServerMessage(message(type, "41", arg));
        SaveQueueTest.waitFor(() -> !answers.isEmpty(), 10);
        assertEquals(List.of(expected), answers);
    }

    v2ServerMessage message(String type, String id, String... args) {
        // Anonymous subclass that sends answers into the answers list instead of over a
        // connection.
        return new v2ServerMessage(null, type, "pc-1", id, args) {
            @Override
            public void sendAnswer(String answer) {
                answers.add(answer);
            }
        };
    }

    static JSONObject payload(String line, String prefix) throws Exception {
        assertTrue(line.startsWith(prefix), line);
        // Parses the JSON that follows the prefix.
        return (JSONObject) new JSONParser().parse(line.substring(prefix.length()));
    }

    static boolean splashShows(String textStart) {
        // True if any showing JDialog has a JTextArea anywhere in its content pane whose text
        // starts with textStart; called from the test thread.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog dialog && dialog.isShowing() && hasText(dialog.getContentPane(), textStart)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasText(Container container, String textStart) {
        for (Component component : container.getComponents()) {
            // Recurses into nested containers, stopping at the first match.
            if (component instanceof JTextArea area && area.getText().startsWith(textStart)) return true;
            if (component instanceof Container inner && hasText(inner, textStart)) return true;
        }
        return false;
    }
}
