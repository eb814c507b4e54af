/*
 * Runs the PC's connection manager against a stub bot server, each in a JVM of its own. The test
 * makes a key pair and a trust store with keytool and maps the server's host name to a free
 * loopback address through a hosts file. It then starts the server, waits for its banner and
 * starts Client, which prints each event of its connection manager. Output collects each child's
 * lines on a reader thread, so every check is a wait for a line to appear. Every started process
 * is kept in processes and killed after the test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * YaEyeBot's connection to the bot's server, wss://bot.example/ws: a JVM of its own runs
 * v2ConnectionManager with a hosts file that puts bot.example on a loopback address of this
 * test, where stubs/BotServer.java plays the server with a keystore made here.
 */
class ConnectionManagerTest {
    /**
     * The java launcher of the JVM running the tests, so both children use the same JDK.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    @TempDir
    Path dir;
    /**
     * Every child started through start, so stop can kill the ones still running even when an
     * assertion fails midway.
     */
    final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stop() {
        processes.forEach(Process::destroyForcibly);
    }

    @Test
    void connectsIdentifiesTakesCommandsAndReconnects() throws Exception {
        String ip = freeLoopbackAddress();
        Path work = Files.createDirectories(dir.resolve("stubs/work"));
        // The certificate names the host in both CN and subject alternative name, which TLS
        // host-name checks look at; it is valid for two days, enough for one run.
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-dname", "CN=bot.example", "-ext", "SAN=dns:bot.example",
                "-validity", "2", "-keystore", work.resolve("stub.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "stub", "-keystore", work.resolve("stub.p12").toString(), "-storepass", "changeit",
                "-file", work.resolve("stub.crt").toString());
        // The client JVM is pointed at this separate trust store, so it trusts the stub server
        // without any change to the JDK's default one.
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", work.resolve("stub.crt").toString(),
                "-keystore", work.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit");
        // Read by the client JVM through jdk.net.hosts.file, so the host name resolves to the
        // chosen loopback address.
        Files.writeString(work.resolve("hosts"), ip + " bot.example\n");

        // Waiting for the banner keeps the client's first connection attempt from meeting a closed
        // port.
        Output server = startServer(ip);
        server.await("bot server:");
        ProcessBuilder pb = new ProcessBuilder(JAVA, "-Djdk.net.hosts.file=" + work.resolve("hosts"),
                "-Djavax.net.ssl.trustStore=" + work.resolve("trust.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp", System.getProperty("java.class.path"), Client.class.getName());
        Output client = start(pb);

        server.await("#hello:pc-1:sess-1:42:test-pc");
        client.await("CONNECTED");
        // The endpoint printed by the client is the S3_ENDPOINT given to the server in
        // startServer.
        client.await("S3 http://127.0.0.1:1 test/test true");
        // YAPLAY_SETUP_KEY is removed from the server's environment, so only the key's prefix is
        // checked.
        client.await("YAPLAY setup-");

        // Four commands go into the server's work folder: one for another PC's guid, one of no
        // known type, an exec with too few fields and a well-formed exec with id 2; only the last
        // may reach the listener.
        Files.writeString(work.resolve("bot-commands.txt"), "#alarm:pc-2:1:чужая команда\nnonsense\n#exec:pc-1\n#exec:pc-1:2:{}\n",
                StandardOpenOption.APPEND);
        client.await("MESSAGE #exec:pc-1:2:{}");
        // Client's listener built this answer from the message id, so it shows the reply travelled
        // back to the server.
        server.await("#answer:pc-1:sess-1:2:42:received");
        assertTrue(client.contains("Возможная попытка взлома - неверно указан guid ПК в команде: pc-2(правильный - pc-1)"));
        assertTrue(client.contains("сообщение сервера бота не разобрано (Неизвестный тип сообщения): nonsense"));
        assertTrue(client.contains("сообщение сервера бота не разобрано (Некорректный формат): #exec:pc-1"));
        assertFalse(client.contains("MESSAGE #alarm"));

        // Taken out of processes because it is stopped here; destroy asks for a normal exit, and
        // ten seconds are allowed for it.
        processes.remove(server.process);
        server.process.destroy();
        assertTrue(server.process.waitFor(10, TimeUnit.SECONDS));
        client.await("FAILED");
        // Same address and hosts entry, so the client must reconnect without being restarted.
        Output again = startServer(ip);
        again.await("#hello:pc-1:sess-1:42:test-pc");
        // CONNECTED is already in the lines from the first connection, so the wait is for a second
        // one.
        client.await("CONNECTED", 2);
    }

    static String freeLoopbackAddress() throws IOException {
        for (int i = 0; i < 20; i++) {
            ThreadLocalRandom r = ThreadLocalRandom.current();
            String ip = "127." + r.nextInt(100, 200) + "." + r.nextInt(1, 255) + "." + r.nextInt(2, 255);
            try (ServerSocket socket = new ServerSocket()) {
                // Binding to port 443 fails without the right privilege; try-with-resources closes
                // the socket before the return, so the server can bind the port later.
                socket.bind(new InetSocketAddress(InetAddress.getByName(ip), 443));
                return ip;
            } catch (IOException e) {
                // taken, or port 443 is not allowed here
            }
        }
        // Marks the test as skipped, not failed; abort throws, so the return is never reached.
        Assumptions.abort("no loopback address with a free port 443 (needs root or a low unprivileged port start)");
        return null;
    }

    void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // Output is merged and read to its end before waitFor, so a full pipe cannot block
        // keytool; a nonzero exit fails with that output.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    Output startServer(String ip) throws IOException {
        // The server runs as a single source file launched by java, with dir as its working
        // folder, under which stubs/work holds the keytool files.
        ProcessBuilder pb = new ProcessBuilder(JAVA, Path.of("stubs/BotServer.java").toAbsolutePath().toString()).directory(dir.toFile());
        pb.environment().put("STUB_BOT_IP", ip);
        pb.environment().put("S3_ENDPOINT", "http://127.0.0.1:1");
        pb.environment().remove("YAPLAY_SETUP_KEY");
        return start(pb);
    }

    Output start(ProcessBuilder pb) throws IOException {
        Process process = pb.redirectErrorStream(true).start();
        processes.add(process);
        return new Output(process);
    }

    /**
     * What a process printed, read as it comes.
     */
    static class Output {
        final Process process;
        /**
         * Filled by the reader thread and read by the test thread, so every access locks the list
         * itself.
         */
        final List<String> lines = new ArrayList<>();

        Output(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException e) {
                    // the process ended
                }
            });
            // As a daemon it cannot keep the test JVM alive if a child's stream never ends.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Counts every matching line seen so far, not only new ones, so a repeated event needs a
         * higher count.
         */
        long count(String text) {
            synchronized (lines) {
                return lines.stream().filter(l -> l.contains(text)).count();
            }
        }

        boolean contains(String text) {
            return count(text) > 0;
        }

        void await(String text) throws InterruptedException {
            await(text, 1);
        }

        void await(String text, int times) throws InterruptedException {
            // Polls every 100 ms for at most 300 rounds, about 30 seconds before the assertion
            // fails.
            for (int i = 0; i < 300 && count(text) < times; i++) Thread.sleep(100);
            synchronized (lines) {
                // Holding the lock keeps the reader from adding lines while the failure message
                // joins them.
                assertTrue(count(text) >= times, "no " + times + " \"" + text + "\" in:\n" + String.join("\n", lines));
            }
        }
    }

    /**
     * The PC's side: prints what its connection manager tells and answers each command.
     */
    public static class Client {
        public static void main(String[] args) throws Exception {
            // The settings live in the working folder inherited from the test JVM; the callbacks
            // print the settings as they stand when the manager calls them.
            v2Settings settings = ServerCommandsTest.newSettings(Path.of("."));
            v2ConnectionManager cm = new v2ConnectionManager(settings,
                    () -> System.out.println("S3 " + settings.endpointS3 + " " + settings.accessKeyS3 + "/" + settings.secretKeyS3 + " " + settings.sendSavesToS3),
                    () -> System.out.println("YAPLAY " + settings.yaPlayHostSetupKey));
            cm.addListener(new v2ConnectionManager.ConnectionListener() {
                public void onConnected() {
                    System.out.println("CONNECTED");
                }

                public void onServerMessage(v2ServerMessage message) {
                    System.out.println("MESSAGE " + message);
                    message.sendAnswer("#answer:pc-1:sess-1:" + message.id + ":42:received");
                }

                public void onConnectionFailed() {
                    System.out.println("FAILED");
                }
            });
            cm.start();
            // Keeps the JVM alive while the manager works; stop kills the process long before this
            // ends.
            Thread.sleep(120_000);
        }
    }
}
