/*
 * Runs v2AutoSaver's save-queue worker against a local moto_server S3 endpoint and a temporary
 * shadow folder. Main supplies the storage and YaPlay services that the worker calls. Each session
 * is a folder named date_time_uuid that holds a game folder, a GUID.zip or a GUID.state.json. The
 * worker zips the saves, uploads them to the tmp bucket, copies the archive into dstPath and
 * records progress in the state file. notifyS3Ready, sendSavesToS3 and notifyWssReady release
 * stages of the queue, and a requested host launch fires only once the queue is done for the host.
 * One moto process and one settings.json in the working folder serve the whole class.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32C;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The save queue of v2AutoSaver as Main joins it: a worker over the shadow folder's earlier
 * sessions, S3 through MinioStorageService on a local moto_server, the YaPlay host gate.
 */
class SaveQueueTest {
    /**
     * This name is used for the game folder, the archive and the state file inside every session.
     */
    static final String GUID = "0123456789abcdef";
    static Process moto;
    static int motoPort;
    /**
     * Holds the working folder's settings.json as it was before the class ran, or null if there
     * was none, so the class can restore it.
     */
    static byte[] previousSettings;

    @TempDir
    Path dir;
    v2AutoSaver autoSaver;

    @BeforeAll
    static void start() throws Exception {
        // Written before any v2Settings is created, so every settings object built in these tests
        // reads these values.
        previousSettings = writeSettingsJson("{\"pcGuid\":\"pc-1\",\"userId\":\"42\",\"saves\":\"1\",\"intervalOfChecking\":\"60\"}");
        motoPort = freePort();
        // The bucket name tmp is the one that upload checks later look in.
        moto = startMoto(motoPort, "tmp");
    }

    @AfterAll
    static void stop() throws Exception {
        moto.destroy();
        moto.waitFor(10, TimeUnit.SECONDS);
        restoreSettingsJson(previousSettings);
    }

    @AfterEach
    void stopWorker() {
        // Stops this test's worker, so it does not keep polling the shadow folder and moto while
        // later tests run.
        if (autoSaver != null) autoSaver.interrupt();
    }

    @Test
    void earlierShadowSessionIsZippedUploadedWithItsCrcAndCopiedIntoDstPath() throws Exception {
        v2Settings settings = settings(dir, motoPort);
        Main app = new Main();
        app.minioStorageService = new MinioStorageService(settings);
        String uuid = UUID.randomUUID().toString();
        // Creates the layout of a finished session: shadow, then date_time_uuid, then a folder
        // named GUID holding the raw save files.
        Path game = Files.createDirectories(dir.resolve("shadow").resolve("01.01.2025_10.00_" + uuid).resolve(GUID));
        Files.writeString(game.resolve("slot1.sav"), "level 7");

        autoSaver = new v2AutoSaver(app, settings);
        // S3 is marked ready before the worker starts, so the upload is not held back.
        autoSaver.notifyS3Ready();
        autoSaver.startSaveQueueWorker();

        Path copy = dir.resolve("user").resolve("01.01.2025_10.00_" + uuid).resolve(GUID + ".zip");
        // The session folder (the game folder's parent) disappears from shadow only after the
        // archive has been handled, so both conditions are needed.
        waitFor(() -> Files.isRegularFile(copy) && !Files.exists(game.getParent()), 30);
        try (ZipFile zip = new ZipFile(copy.toFile())) {
            assertEquals("level 7", new String(zip.getInputStream(zip.getEntry("slot1.sav")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // The object is found in the tmp bucket by uuid and GUID and must match the user copy's
        // size and CRC32C. This shows the uploaded archive and the copy in dstPath agree.
        assertTrue(app.minioStorageService.zipObjectMatchesWithRetry("tmp", uuid, GUID, Files.size(copy), crc32c(copy)));
        waitFor(autoSaver::isSaveQueueDoneForHost, 10);
    }

    @Test
    void uploadWaitsUntilTheServerAllowsS3() throws Exception {
        v2Settings settings = settings(dir, motoPort);
        // This makes the server forbid uploads, so the session must wait in the tmp_pending state.
        settings.sendSavesToS3 = false;
        Main app = new Main();
        app.minioStorageService = new MinioStorageService(settings);
        String uuid = UUID.randomUUID().toString();
        Path session = Files.createDirectories(dir.resolve("shadow").resolve("02.01.2025_10.00_" + uuid));
        zip(session.resolve(GUID + ".zip"), "slot.sav", "a");
        byte[] archive = Files.readAllBytes(session.resolve(GUID + ".zip"));
        // A copy into dstPath cut off midway is copied again.
        Path userCopy = Files.createDirectories(dir.resolve("user").resolve(session.getFileName())).resolve(GUID + ".zip");
        // The user copy holds only the first 10 bytes of the archive. After the upload it must
        // equal the full archive again.
        Files.write(userCopy, Arrays.copyOf(archive, 10));

        autoSaver = new v2AutoSaver(app, settings);
        autoSaver.startSaveQueueWorker();
        Path state = session.resolve(GUID + ".state.json");
        waitFor(() -> read(state).contains("отправка сейвов в S3 отключена сервером"), 20);
        assertTrue(read(state).contains("\"state\":\"tmp_pending\""));
        // While the upload is held, the queue does not count as done for the host.
        assertFalse(autoSaver.isSaveQueueDoneForHost());

        // What Main.onS3Ready does once the server allows the upload.
        settings.sendSavesToS3 = true;
        autoSaver.sendSavesToS3();
        waitFor(() -> !Files.exists(session.resolve(GUID + ".zip")), 20);
        assertArrayEquals(archive, Files.readAllBytes(userCopy));
        waitFor(autoSaver::isSaveQueueDoneForHost, 10);
    }

    @Test
    void statesWithoutSourceFailAndUnfinishedOnesHoldTheHostLaunch() throws Exception {
        v2Settings settings = settings(dir, motoPort);
        Main app = new Main();
        CompletableFuture<Boolean> launched = new CompletableFuture<>();
        // This override records the launch and its interactive flag instead of starting the host.
        app.yaPlayService = new v2YaPlayService(app, settings) {
            @Override
            public void launchHostAfterSaveQueue(boolean interactive) {
                launched.complete(interactive);
            }
        };
        Path shadow = dir.resolve("shadow");
        // An interrupted copy without a confirmed snapshot, and a broken ZIP without its folder.
        Path copying = Files.createDirectories(shadow.resolve("03.01.2025_10.00_" + UUID.randomUUID())).resolve(GUID + ".state.json");
        // A copying state at version 4 with no archive beside it must become failed_no_source. The
        // ZIP that cannot be read gets a new state file with the same result.
        Files.writeString(copying, "{\"version\":4,\"state\":\"copying\",\"gGuid\":\"" + GUID + "\",\"updatedAt\":1700000000000}");
        Path brokenSession = Files.createDirectories(shadow.resolve("04.01.2025_10.00_" + UUID.randomUUID()));
        Files.writeString(brokenSession.resolve(GUID + ".zip"), "not a zip");
        // A state of a later program version is left alone and blocks the host.
        Path future = Files.createDirectories(shadow.resolve("05.01.2025_10.00_" + UUID.randomUUID())).resolve(GUID + ".state.json");
        String futureJson = "{\"version\":99,\"state\":\"archive_pending\",\"gGuid\":\"" + GUID + "\"}";
        Files.writeString(future, futureJson);

        autoSaver = new v2AutoSaver(app, settings);
        autoSaver.startSaveQueueWorker();
        // The launch request is sent while sessions are still pending, so it has to be held.
        autoSaver.requestDelayedYaPlayHostLaunch(false);
        waitFor(() -> read(copying).contains("failed_no_source")
                && read(brokenSession.resolve(GUID + ".state.json")).contains("failed_no_source"), 20);
        // The extra half second after both failures shows that the version-99 state alone still
        // holds the launch.
        Thread.sleep(500);
        assertFalse(launched.isDone());
        assertFalse(autoSaver.isSaveQueueDoneForHost());
        // The state from a later version is left byte for byte unchanged.
        assertEquals(futureJson, read(future));

        Files.delete(future);
        autoSaver.notifyWssReady();
        // Once the blocking state is gone and WSS is ready, the launch fires with the flag given
        // in the request, false, and the queue reports done.
        assertFalse(launched.get(20, TimeUnit.SECONDS));
        assertTrue(autoSaver.isSaveQueueDoneForHost());
    }

    @Test
    void aPassEndedByAnErrorKeepsTheHostWaiting() throws Exception {
        v2Settings settings = settings(dir, motoPort);
        // no user save folder: the retention at the pass's end throws
        settings.dstPath = null;
        Main app = new Main();
        app.minioStorageService = new MinioStorageService(settings);
        CompletableFuture<Boolean> launched = new CompletableFuture<>();
        app.yaPlayService = new v2YaPlayService(app, settings) {
            @Override
            public void launchHostAfterSaveQueue(boolean interactive) {
                launched.complete(interactive);
            }
        };
        // a state of a later program version blocks the host
        Path future = Files.createDirectories(dir.resolve("shadow").resolve("06.01.2025_10.00_" + UUID.randomUUID())).resolve(GUID + ".state.json");
        Files.writeString(future, "{\"version\":99,\"state\":\"archive_pending\",\"gGuid\":\"" + GUID + "\"}");

        autoSaver = new v2AutoSaver(app, settings);
        // S3 is ready and a launch is requested before the worker starts, so only the worker's own
        // pass decides whether the host is released.
        autoSaver.notifyS3Ready();
        autoSaver.requestDelayedYaPlayHostLaunch(false);
        autoSaver.startSaveQueueWorker();
        Thread.sleep(1500);
        // A pass that ends in an exception does not mark the queue done, so the launch stays held
        // for the 1.5 seconds checked.
        assertFalse(launched.isDone());
        assertFalse(autoSaver.isSaveQueueDoneForHost());
    }

    // ===== shared with YaPlaySessionTest =====

    static v2Settings settings(Path dir, int motoPort) throws Exception {
        // Creates the settings object, after which every path and S3 field the worker uses is
        // pointed at this test's folder and the local moto server.
        v2Settings settings = new v2Settings(null, "");
        setShadowRoot(settings, dir.resolve("shadow"));
        settings.dstPath = Files.createDirectories(dir.resolve("user")).toString();
        settings.videoPath = dir.resolve("video").toString();
        settings.sendSavesToS3 = true;
        settings.endpointS3 = "http://127.0.0.1:" + motoPort;
        settings.accessKeyS3 = "test";
        settings.secretKeyS3 = "test";
        return settings;
    }

    /**
     * dstPathDefault is fixed at <root>\video\saves; on Linux that names a folder beside the
     * project, so the tests move it into their own folder.
     */
    static void setShadowRoot(v2Settings settings, Path shadow) throws Exception {
        // getField finds only public fields, including inherited ones, so dstPathDefault is
        // reached as a public field of v2Settings.
        Field field = v2Settings.class.getField("dstPathDefault");
        field.setAccessible(true);
        field.set(settings, shadow.toString());
    }

    /**
     * v2Settings reads settings.json from the working folder; the one there before is returned.
     */
    static byte[] writeSettingsJson(String json) throws IOException {
        Path file = Path.of("settings.json");
        // Returns null when there was no file, and restoreSettingsJson takes null to mean the file
        // should be deleted.
        byte[] previous = Files.exists(file) ? Files.readAllBytes(file) : null;
        Files.writeString(file, json);
        return previous;
    }

    static void restoreSettingsJson(byte[] previous) throws IOException {
        Path file = Path.of("settings.json");
        if (previous == null) Files.deleteIfExists(file);
        else Files.write(file, previous);
    }

    static Process startMoto(int port, String bucket) throws Exception {
        // moto_server must be on PATH. Its output is discarded so it can never block on a full
        // pipe.
        Process process = new ProcessBuilder("moto_server", "-H", "127.0.0.1", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls a TCP connect for up to 30 seconds. The bucket can only be created once the server
        // accepts connections.
        waitFor(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 30);
        MinioClient.builder().endpoint("http://127.0.0.1:" + port).credentials("test", "test").build()
                .makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
        return process;
    }

    static int freePort() throws IOException {
        // Port 0 lets the operating system pick a free port. The socket closes on return,
        // releasing the port for moto to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Unlike ProcessReactionsTest's helper of the same name, this one fails the test on timeout
     * and returns nothing. It polls every 100 ms against the monotonic nanoTime clock.
     */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("не дождались за " + seconds + " с");
            Thread.sleep(100);
        }
    }

    /**
     * Returns an empty string when the file is absent or unreadable, so waitFor conditions can
     * poll before the worker has written the state file.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Writes a ZIP with one UTF-8 entry, which the worker then treats as a valid archive.
     */
    static void zip(Path file, String entry, String text) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    static String crc32c(Path file) throws IOException {
        CRC32C crc = new CRC32C();
        crc.update(Files.readAllBytes(file));
        // Long.toHexString drops leading zeros, so a CRC of 0x00A1B2C3 becomes "A1B2C3", then
        // uppercased with the root locale.
        return Long.toHexString(crc.getValue()).toUpperCase(Locale.ROOT);
    }
}
