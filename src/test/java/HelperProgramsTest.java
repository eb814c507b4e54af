/*
 * Starts the bot's helper programs in separate JVMs and checks the files they leave behind.
 * v2AdminSaveSnapshot writes a JSON fingerprint of a save folder in crc, metadata and exists-only
 * modes. v2AdminSaveCopy mirrors one folder into another and writes a JSON result.
 * v2InteractiveRunas writes a properties result file. Every launch goes through run, and all
 * inputs and outputs sit in the per-test temporary folder. The expected numbers are worked out
 * from the fixed two-file folder that folderOfTwoFiles builds.
 */
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The helper programs started as the bot starts them, `java -cp <bot's classes> Name args`,
 * with the robocopy stand-in (stubs/bin) first on PATH.
 */
class HelperProgramsTest {
    /**
     * JUnit creates a fresh folder for each test. console.txt, every --out file and the runas
     * request and result files live here, so no test sees another test's output.
     */
    @TempDir
    Path tmp;

    /**
     * Uses the running JVM's own java binary and class path, so the helper loads the same classes
     * as the test. The first argument must be the helper's main class name. Returns the helper's
     * exit code.
     */
    int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        // Standard output and errors share one file, and each run overwrites it. With output going
        // to a file, nothing has to drain a pipe while waitFor blocks.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(tmp.resolve("console.txt").toFile());
        // A helper that reads standard input gets end-of-file at once instead of waiting. The
        // /dev/null path ties these runs to Unix-like systems.
        pb.redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null")));
        // The absolute stubs/bin folder, resolved from the test's working folder, is put before
        // the inherited PATH. A robocopy found there therefore wins over any other on PATH.
        pb.environment().put("PATH", Path.of("stubs/bin").toAbsolutePath() + java.io.File.pathSeparator + System.getenv("PATH"));
        Process p = pb.start();
        // waitFor returns false after 60 seconds, which fails the assertion. The process is not
        // destroyed in that case.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /**
     * json-simple returns JSON numbers as Long, which is why the assertions compare with 16L, 3L
     * and -1L.
     */
    static JSONObject json(Path file) throws Exception {
        return (JSONObject) new JSONParser().parse(Files.readString(file));
    }

    /**
     * "first save" is 10 bytes and "second" is 6. Both are ASCII, so the UTF-8 sizes add up to the
     * 16 that totalSize must report.
     */
    Path folderOfTwoFiles() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("saves"));
        Files.writeString(dir.resolve("a.sav"), "first save");
        Files.writeString(dir.resolve("b.sav"), "second");
        return dir;
    }

    /**
     * Computes the CRC32 of the UTF-8 bytes, the same bytes the files were written with.
     */
    static long crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    @Test
    void adminSaveSnapshot_crcMetadataAndExistsOnly() throws Exception {
        Path dir = folderOfTwoFiles();

        assertEquals(0, run("v2AdminSaveSnapshot", "--path=" + dir, "--mode=crc", "--out=" + tmp.resolve("crc.json")));
        JSONObject crc = json(tmp.resolve("crc.json"));
        assertEquals("crc", crc.get("mode"));
        assertEquals(true, crc.get("exists"));
        // The crc-mode fingerprint is the plain long sum of the two files' CRC32 values, written
        // as a decimal string. Because it is a sum, the order in which files are visited does not
        // matter.
        assertEquals(Long.toString(crc("first save") + crc("second")), crc.get("fingerprint"));
        assertEquals(16L, crc.get("totalSize"));
        assertEquals(3L, crc.get("entryCount"), "two files and the folder");

        assertEquals(0, run("v2AdminSaveSnapshot", "--path=" + dir, "--mode=metadata", "--out=" + tmp.resolve("meta.json")));
        JSONObject meta = json(tmp.resolve("meta.json"));
        assertEquals("metadata", meta.get("mode"));
        assertEquals(3L, meta.get("entryCount"));
        // Only the length is checked, 64 hex characters for 32 bytes. The hash value itself is not
        // compared.
        assertEquals(64, ((String) meta.get("fingerprint")).length(), "a SHA-256 in hex");
        assertEquals("", meta.get("error"));

        // Exit codes are not checked for these runs, only the JSON. A path that does not exist
        // gives exists false with an empty error, so a missing folder is not treated as a failure.
        run("v2AdminSaveSnapshot", "--path=" + dir, "--exists-only", "--out=" + tmp.resolve("e1.json"));
        run("v2AdminSaveSnapshot", "--path=" + tmp.resolve("none"), "--exists-only", "--out=" + tmp.resolve("e2.json"));
        assertEquals(true, json(tmp.resolve("e1.json")).get("exists"));
        assertEquals(false, json(tmp.resolve("e2.json")).get("exists"));
        assertEquals("", json(tmp.resolve("e2.json")).get("error"));
    }

    @Test
    void adminSaveCopy_mirrorsThroughRobocopy_andAMissingSourceEndsInTheResultsError() throws Exception {
        Path dir = folderOfTwoFiles();
        Path target = tmp.resolve("shadow");
        Files.createDirectories(target);
        // This extra file exists only in the target. Its absence after the copy shows the run
        // mirrors the source rather than just copying into the target.
        Files.writeString(target.resolve("stale.sav"), "gone after the mirror");

        assertEquals(0, run("v2AdminSaveCopy", "--source=" + dir, "--target=" + target,
                "--started=" + tmp.resolve("started"), "--out=" + tmp.resolve("copy.json")));
        // The helper writes the literal text "started" to the --started path.
        assertEquals("started", Files.readString(tmp.resolve("started")));
        JSONObject copy = json(tmp.resolve("copy.json"));
        // The exitCode field carries the code of the robocopy that was found first on PATH.
        assertEquals(3L, copy.get("exitCode"), "files copied and an extra one purged");
        assertEquals("", copy.get("error"));
        assertEquals("first save", Files.readString(target.resolve("a.sav")));
        assertEquals("second", Files.readString(target.resolve("b.sav")));
        assertFalse(Files.exists(target.resolve("stale.sav")));

        // A missing source still exits normally. Its result reports exitCode -1 and an error
        // naming the source path, and the assertion on a.sav shows the earlier copy is not wiped.
        run("v2AdminSaveCopy", "--source=" + tmp.resolve("missing"), "--target=" + target,
                "--started=" + tmp.resolve("started2"), "--out=" + tmp.resolve("copy2.json"));
        JSONObject missing = json(tmp.resolve("copy2.json"));
        assertEquals(-1L, missing.get("exitCode"));
        assertTrue(((String) missing.get("error")).contains(tmp.resolve("missing").toString()), missing.toString());
        assertTrue(Files.exists(target.resolve("a.sav")), "the target is left as it was");
    }

    /**
     * Writes a request file, runs v2InteractiveRunas with only --request, and reads back the
     * result file named inside the request.
     */
    Properties runas(String runasPath) throws Exception {
        Path request = tmp.resolve("request.properties");
        Path result = tmp.resolve("result.properties");
        // The second call in a test reuses the same paths. Deleting the old result first means a
        // run that writes nothing fails on reading, instead of passing on the first call's file.
        Files.deleteIfExists(result);
        Properties p = new Properties();
        p.setProperty("runasPath", runasPath);
        p.setProperty("adminUser", "admin");
        p.setProperty("adminCommand", "YaPlayHost.exe");
        p.setProperty("workingDir", tmp.toString());
        p.setProperty("resultPath", result.toString());
        p.setProperty("pauseOnError", "false");
        try (var writer = Files.newBufferedWriter(request, StandardCharsets.UTF_8)) {
            p.store(writer, null);
        }
        int code = run("v2InteractiveRunas", "--request=" + request);
        Properties out = new Properties();
        try (Reader reader = Files.newBufferedReader(result, StandardCharsets.UTF_8)) {
            out.load(reader);
        }
        // The helper's exit code and the exitCode property are compared as decimal strings.
        assertEquals(out.getProperty("exitCode"), Integer.toString(code), "the program exits with the result's code");
        return out;
    }

    @Test
    void interactiveRunas_writesItsResultFile_forARunAndForALaunchThatFails() throws Exception {
        // runas is Windows'; echo in its place shows the command line the helper hands it.
        Properties ran = runas("echo");
        assertEquals("0", ran.getProperty("exitCode"));
        // echo prints its arguments, so the output property shows the helper's runas command line:
        // /user: with adminUser, then /savecred, then adminCommand. trim removes echo's newline.
        assertEquals("/user:admin /savecred YaPlayHost.exe", ran.getProperty("output").trim());
        assertEquals("", ran.getProperty("error"));

        // With a runas that cannot be started, ProcessBuilder.start throws IOException. The helper
        // records an error starting with that class name and uses 255 as both the recorded code
        // and its exit code.
        Properties failed = runas("runas");
        assertEquals("255", failed.getProperty("exitCode"));
        assertTrue(failed.getProperty("error").startsWith("IOException"), failed.toString());
    }
}
