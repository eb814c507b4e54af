/*
 * Runs the Updater in a child JVM inside a temporary YaEyeBotUpdater/ folder that sits beside a
 * YaEyeBot/ folder. An in-process HttpServer answers at the three addresses the Updater uses.
 * setUp builds both folders and registers handlers that count downloads and decode posted forms
 * into posts. Start rewrites the Updater's static URLs to that server before calling Updater.main,
 * and runUpdater waits for the exit code. Tests then read the Updater's logs and the recorded
 * requests; two tests call v2BotCheckData and v2Sender directly in this JVM instead.
 */
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Updater and its error reports, run as its users run it, in a folder beside a YaEyeBot/
 * folder, against a local HTTP server standing in at the addresses it downloads from and posts to.
 */
class UpdaterTest {
    @TempDir
    Path tmp;
    HttpServer server;
    /**
     * Body served at the check-data address; each Updater test sets it before calling runUpdater.
     */
    String checkData = "";
    /**
     * Counts check-data downloads; incremented on the server's handler thread, hence atomic.
     */
    final AtomicInteger checkGets = new AtomicInteger();
    final AtomicInteger setupGets = new AtomicInteger();
    /**
     * Each post decoded into a map, kept in arrival order; the list is thread-safe because
     * handlers run on server threads.
     */
    final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
    Path bot;
    Path updater;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 picks a free port; runUpdater reads the actual port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/d/YaEyeBotCheckDataOnline.txt", ex -> {
            checkGets.incrementAndGet();
            reply(ex, 200, checkData);
        });
        server.createContext("/d/YaEyeBot_Setup.exe", ex -> {
            setupGets.incrementAndGet();
            reply(ex, 200, "setup");
        });
        server.createContext("/v2_client_post.php", ex -> {
            Map<String, String> form = new HashMap<>();
            // The body is read as UTF-8 form fields: split on '&', each pair split on its first
            // '=', and both sides URL-decoded.
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            posts.add(form);
            reply(ex, 200, "{\"ok\":true}");
        });
        server.start();

        bot = Files.createDirectories(tmp.resolve("YaEyeBot"));
        updater = Files.createDirectories(tmp.resolve("YaEyeBotUpdater"));
        // YaEyeBot.jar and lib/a.dll are the two files that count toward the check sum in the
        // first test; settings.json and video/ are what its check data leaves out.
        Files.writeString(bot.resolve("YaEyeBot.jar"), "bot jar");
        Files.createDirectories(bot.resolve("lib"));
        Files.writeString(bot.resolve("lib/a.dll"), "library");
        Files.writeString(bot.resolve("settings.json"), "{}");
        Files.createDirectories(bot.resolve("video/logs"));
        Files.writeString(bot.resolve("video/logs/out.log"), "changing");
        // The PC identity that every post must carry comes from this settings.json in the updater
        // folder, not from the bot's empty one.
        Files.writeString(updater.resolve("settings.json"), "{\"pcName\":\"test-pc\",\"pcGuid\":\"pc-guid-1\",\"userId\":\"42\"}");
        // processes.txt exists only in the updater folder; the first test checks that it reaches
        // the bot.
        Files.writeString(updater.resolve("processes.txt"), "kill:x.exe");
        // A directory where the last run's log should be: zipping it fails, an ERROR is logged.
        Files.createDirectories(updater.resolve("logs/latest/broken.log"));
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String text) throws IOException {
        // The content length is the UTF-8 byte count, not the number of characters, so non-ASCII
        // bodies are sent whole.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static long crc(Path file) throws IOException {
        // CRC32 over the whole file, returned as an unsigned 32-bit value inside a long.
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file));
        return crc.getValue();
    }

    /** The Updater's start with its addresses pointed at the test's server. */
    public static class Start {
        public static void main(String[] args) {
            // user.dir is the child's working directory, which runUpdater sets to the updater
            // folder.
            Updater.rootPath = System.getProperty("user.dir");
            Updater.downloadCheckURL = args[0] + "/d/YaEyeBotCheckDataOnline.txt";
            Updater.downloadSetupURL = args[0] + "/d/YaEyeBot_Setup.exe";
            v2Sender.postURL = args[0] + "/v2_client_post.php";
            Updater.main(new String[0]);
        }
    }

    int runUpdater() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The child gets the test JVM's class path and runs Start with the server's base URL as
        // its only argument.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Start.class.getName(), base)
                .directory(updater.toFile()).redirectErrorStream(true)
                .redirectOutput(tmp.resolve("console.txt").toFile()).start();
        // The child is not killed on timeout; the assertion fails instead.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the Updater must end");
        return p.exitValue();
    }

    String log() throws IOException {
        // The last run's two logs joined; a missing file throws.
        return Files.readString(updater.resolve("logs/latest/out.log")) + Files.readString(updater.resolve("logs/latest/err.log"));
    }

    @Test
    void checkSumMatches_listedFilesCopied_botStartFailsThreeTimes_crashReportedExit1() throws Exception {
        // The expected sum adds the CRC32 of only the two files that are not listed. The check
        // data lists settings.json, processes.txt and video before '#', and processes.txt again
        // after it.
        long sum = crc(bot.resolve("YaEyeBot.jar")) + crc(bot.resolve("lib/a.dll"));
        checkData = "first line\n" + sum + "\nsettings.json\nprocesses.txt\nvideo\n#\nprocesses.txt\n";

        // The bot's jar holds only the text "bot jar", so the bot cannot start and the Updater
        // ends with 1.
        assertEquals(1, runUpdater());

        String log = log();
        assertTrue(log.contains("контрольная сумма (" + sum + "/" + sum + ")"), log);
        assertTrue(log.contains("Обновление НЕ требуется"));
        assertTrue(log.contains("Просто запускаем бота"));
        // Three check-data downloads and no setup download, since the sums match.
        assertEquals(3, checkGets.get());
        assertEquals(0, setupGets.get());
        // setUp never created processes.txt in the bot folder, so this content came from the
        // updater's copy.
        assertEquals("kill:x.exe", Files.readString(bot.resolve("processes.txt")));

        // The ERROR of the log zipping came first, the crash report last; both name this PC.
        assertEquals(2, posts.size(), posts.toString());
        Map<String, String> error = posts.get(0);
        assertEquals("error_report", error.get("type"));
        assertEquals("ERROR", error.get("kind"));
        assertTrue(error.get("text").startsWith("не удалось заархивировать логи"));
        assertTrue(error.get("stack").contains("IOException"));
        Map<String, String> crash = posts.get(1);
        assertEquals("CRASH", crash.get("kind"));
        for (Map<String, String> post : posts) {
            assertEquals("test-pc", post.get("pcName"));
            assertEquals("pc-guid-1", post.get("pcGuid"));
            assertEquals("42", post.get("userId"));
        }
        assertTrue(crash.get("log").contains("Попытка 3 запуска бота не удалась"), "the crash report carries the run's alarms");
    }

    @Test
    void otherCheckSum_setupDownloadedAndStartFails_crashReportedExit1() throws Exception {
        // Any sum other than the files' own, here 1, leads to the setup being downloaded; nothing
        // is listed before '#'.
        checkData = "first line\n1\n#\n";

        assertEquals(1, runUpdater());

        String log = log();
        assertTrue(log.contains("Обновление требуется"), log);
        assertTrue(log.contains("Запускаем обновление"));
        // Fetched three times and saved as YaEyeBot_Setup.exe in the updater folder, holding the
        // server's body.
        assertEquals(3, setupGets.get());
        assertEquals("setup", Files.readString(updater.resolve("YaEyeBot_Setup.exe")));
        assertEquals("CRASH", posts.get(posts.size() - 1).get("kind"));
    }

    @Test
    void checkSum_isTheSumOfTheFilesCrc32_asTheSaveSnapshotSumsThem_withoutExcludedFilesAndFolders() throws Exception {
        // With no exclusions every file counts, and the result must equal the snapshot's "crc"
        // fingerprint written as a decimal string.
        long all = new v2BotCheckData(bot.toFile(), List.of()).checkSum;
        assertEquals(v2SaveFolderService.calculateSnapshot(bot, "crc").fingerprint, Long.toString(all));

        long kept = crc(bot.resolve("YaEyeBot.jar")) + crc(bot.resolve("lib/a.dll"));
        // Excluding a folder drops everything under it. Excluding video/logs/out.log alone gives
        // the same sum, because it is the only file under video/.
        assertEquals(kept, new v2BotCheckData(bot.toFile(), List.of("settings.json", "video")).checkSum);
        assertEquals(kept, new v2BotCheckData(bot.toFile(), List.of("settings.json", "video/logs/out.log")).checkSum);
        // Excluding lib as well leaves only the jar's CRC.
        assertEquals(crc(bot.resolve("YaEyeBot.jar")),
                new v2BotCheckData(bot.toFile(), List.of("settings.json", "video", "lib")).checkSum);
    }

    @Test
    void sendingFails_crashStillReported_andNoErrorIsLoggedAgain() throws Exception {
        // postURL is static and shared, so it is restored in the finally block.
        String saved = v2Sender.postURL;
        // With the server stopped nothing listens on its port, so every post fails to connect.
        server.stop(0);
        v2Sender.postURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2_client_post.php";
        List<v2Message> fromSender = new CopyOnWriteArrayList<>();
        // Collects errors logged on the thread named v2Sender; the assertion below requires that
        // the sender logs none of its own send failures as errors.
        v2Loger.addOnErrorListener(m -> {
            if (Thread.currentThread().getName().equals("v2Sender")) fromSender.add(m);
        });
        List<String> events = new ArrayList<>();
        try {
            var sender = new v2Sender(null);
            sender.addOnSendListener(new v2Sender.OnSentListener() {
                public void onFirstDataSent() { events.add("first"); }
                public void onCrashSent() { events.add("crash"); }
            });
            // An error is sent first, then the crash. With the server down, only onCrashSent fires
            // and onFirstDataSent never does.
            sender.onError(v2Message.newError("test error", new IOException("x")));
            sender.sendCrash();
        } finally {
            v2Sender.postURL = saved;
        }
        assertEquals(List.of("crash"), events);
        assertTrue(fromSender.isEmpty(), fromSender.toString());
    }
}
