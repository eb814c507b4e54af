/*
 * Checks Main's reactions to running processes, as configured in processes.txt, plus the
 * listener's error handling and onMTSUpdate's size check. Results are seen only through error
 * texts from v2Loger and through Swing windows on screen. ProcessReaction.parse turns one line
 * into a KILL, CLOSE, KEYS or SPLASH reaction. Its due method picks, from the listener's TreeSet
 * of v2ProcessInfo, the processes or windows still owed that reaction. Tests that drive Main set
 * its private processReactions list by reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JWindow;

import com.sun.jna.platform.win32.Win32VK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process reactions (processes.txt) and the MTS update on a changed distribution size.
 */
class ProcessReactionsTest {
    /**
     * Errors also come from other threads: the MTS update is waited for with polling, and the test
     * streams over the list in the meantime. A copy-on-write list lets the listener add entries
     * while the test reads them.
     */
    private static final List<String> errors = new CopyOnWriteArrayList<>();

    @TempDir
    Path dir;

    @BeforeAll
    static void listenErrors() {
        // The listener is registered once for the class. Because it feeds a static list, clearing
        // that list before each test keeps results separate.
        v2Loger.addOnErrorListener(m -> errors.add(m.text));
    }

    @BeforeEach
    void clearErrors() {
        errors.clear();
    }

    /**
     * Only the exe path, window handle and pid vary. Note that the constructor takes the handle
     * before the pid.
     */
    private static v2ProcessInfo proc(String exe, String pid, String hwnd) {
        return new v2ProcessInfo("n", "d", exe, "", "", hwnd, pid);
    }

    /**
     * Polls every 50 ms for up to 10 seconds. It returns false on timeout instead of failing, so
     * the caller's assertTrue supplies the message.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * A splash reaction shows up here as one more showing JWindow in this JVM.
     */
    private static long splashes() {
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JWindow && w.isShowing()).count();
    }

    @Test
    void processListReachesEachReactionsWindowsCall() throws Exception {
        Path file = dir.resolve("processes.txt");
        // The leading byte-order mark must not become part of browser.exe's name, or that reaction
        // would not be reported. game.exe's number 1 is short enough for the splash to close
        // within waitFor's 10 seconds.
        Files.writeString(file, "\uFEFFbrowser.exe\nwarn.exe|1\nsetup.exe|1|[TAB,ENTER]\ngame.exe|1|Игра запустится через 2 минуты\n", StandardCharsets.UTF_8);
        Main app = new Main();
        app.settings = GameLibraryTest.newSettings();
        // processReactions is private, so it is filled by reflection with what
        // readProcessReactions parsed.
        Field reactions = Main.class.getDeclaredField("processReactions");
        reactions.setAccessible(true);
        reactions.set(app, Main.readProcessReactions(file));

        TreeSet<v2ProcessInfo> procs = new TreeSet<>(List.of(proc("C:\\b\\browser.exe", "1", "0"),
                proc("C:\\w\\warn.exe", "2", "11"), proc("C:\\s\\setup.exe", "3", "12"), proc("C:\\g\\game.exe", "4", "13")));
        app.onProcessListUpdate(new v2Listener.ProcessListUpdateEvent(procs));

        // the Windows calls end as their code handles them here: taskkill and user32 are missing
        assertTrue(errors.contains("не удалась реакция на процесс browser.exe"), errors.toString());
        assertTrue(errors.contains("не удалась реакция на процесс warn.exe"), errors.toString());
        assertTrue(errors.contains("не удалась реакция на процесс setup.exe"), errors.toString());
        assertTrue(waitFor(() -> splashes() == 1), "splash shown");
        assertTrue(waitFor(() -> splashes() == 0), "splash closed after its seconds");

        // with procsActions off nothing reacts
        errors.clear();
        // Reactions are otherwise already used up for these windows, but KILL is due again on
        // every call, as reactionsAreCountedPerProcessAndWindow shows. So an empty error list here
        // shows that the procsActions setting stops all reactions.
        app.settings.procsActions = false;
        app.onProcessListUpdate(new v2Listener.ProcessListUpdateEvent(procs));
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void aFailingListenerTickIsCountedAndWaitedOut() throws Exception {
        v2Settings settings = GameLibraryTest.newSettings();
        settings.minutesToRestart = 60;
        settings.restartIfNotWorking = false;
        settings.autoUpdateMTS = false;
        settings.rdsWrtcPath = "rds-wrtc.exe";
        // a zero process-list interval makes each tick throw
        settings.timeout = 0;
        v2Listener listener = new v2Listener(settings);
        listener.setDaemon(true);
        listener.start();
        // After 1.5 seconds the thread is interrupted and must end within 5 seconds.
        Thread.sleep(1500);
        listener.interrupt();
        listener.join(5000);
        assertFalse(listener.isAlive());
        long failedTicks = errors.stream().filter("ошибка слушача"::equals).count();
        // One to three failures in 1.5 seconds shows the listener pauses between failing ticks
        // instead of looping at once. The pause length itself is not asserted.
        assertTrue(failedTicks >= 1 && failedTicks <= 3, "failed ticks: " + failedTicks);
    }

    @Test
    void processesTxtFormats() throws Exception {
        // A bare exe name gives KILL.
        Main.ProcessReaction kill = Main.ProcessReaction.parse("example1.exe");
        assertEquals(Main.ProcessReaction.Kind.KILL, kill.kind);
        assertEquals("example1.exe", kill.exe);

        Main.ProcessReaction close = Main.ProcessReaction.parse("example2.exe|2");
        assertEquals(Main.ProcessReaction.Kind.CLOSE, close.kind);
        assertEquals(2, close.number);

        // Key names are case-insensitive and trimmed of spaces, and ENTER maps to VK_RETURN.
        Main.ProcessReaction keys = Main.ProcessReaction.parse("example3.exe|1|[TAB, tab,ENTER]");
        assertEquals(Main.ProcessReaction.Kind.KEYS, keys.kind);
        assertEquals(List.of(Win32VK.VK_TAB, Win32VK.VK_TAB, Win32VK.VK_RETURN), keys.keys);

        // Only the first two bars split the line, so the splash text keeps any further bars.
        Main.ProcessReaction splash = Main.ProcessReaction.parse("example4.exe|10|Игра | запустится");
        assertEquals(Main.ProcessReaction.Kind.SPLASH, splash.kind);
        assertEquals(10, splash.number);
        assertEquals("Игра | запустится", splash.text);

        // Rejected lines: an empty exe, an empty number, a non-numeric number, zero, and an
        // unknown key name such as ESC.
        for (String wrong : List.of("|1", "x.exe|", "x.exe|два", "x.exe|0", "x.exe|1|[TAB,ESC]")) {
            assertThrows(IllegalArgumentException.class, () -> Main.ProcessReaction.parse(wrong), wrong);
        }
        // a wrong line is left out, the others stay
        Path file = dir.resolve("processes.txt");
        // Blank and whitespace-only lines are skipped. b.exe|x fails to parse and is dropped
        // without losing the lines around it.
        Files.writeString(file, "a.exe\n\n  \nb.exe|x\nc.exe|3\n", StandardCharsets.UTF_8);
        List<Main.ProcessReaction> read = Main.readProcessReactions(file);
        assertEquals(List.of("a.exe", "c.exe"), read.stream().map(r -> r.exe).toList());
        // A file that does not exist gives an empty list rather than an exception.
        assertTrue(Main.readProcessReactions(dir.resolve("none.txt")).isEmpty());
    }

    @Test
    void reactionsAreCountedPerProcessAndWindow() {
        // Matching ignores case and folder, so Warn.EXE matches both C:\x\warn.exe and
        // D:/y/warn.exe, with either separator.
        Main.ProcessReaction close = Main.ProcessReaction.parse("Warn.EXE|2");
        // the listener's set keeps each window of a process
        TreeSet<v2ProcessInfo> first = new TreeSet<>(List.of(proc("C:\\x\\warn.exe", "5", "100"),
                proc("D:/y/warn.exe", "5", "101"), proc("C:\\x\\warn.exe", "5", "102"),
                proc("C:\\x\\warn.exe", "6", "0"), proc("C:\\x\\other.exe", "7", "103")));
        assertEquals(5, first.size());
        // CLOSE with 2 yields the first two windows of pid 5 in set order, handles 100 and 101.
        // Window 102 is third and is never due. Pid 6, with handle 0, yields nothing.
        assertEquals(List.of("100", "101"), close.due(first).stream().map(p -> p.hwnd).toList());
        // the same windows and a third window of that process: nothing more
        assertTrue(close.due(first).isEmpty());
        // another process of the exe gets its own first windows
        TreeSet<v2ProcessInfo> second = new TreeSet<>(first);
        second.add(proc("C:\\x\\warn.exe", "8", "200"));
        // The new pid 8 starts its own count, so its first window, 200, is due.
        assertEquals(List.of("200"), close.due(second).stream().map(p -> p.hwnd).toList());

        Main.ProcessReaction keys = Main.ProcessReaction.parse("warn.exe|1|[ENTER]");
        // KEYS with 1 yields only the first window, 100, and only once.
        assertEquals(List.of("100"), keys.due(first).stream().map(p -> p.hwnd).toList());
        assertTrue(keys.due(first).isEmpty());

        Main.ProcessReaction splash = Main.ProcessReaction.parse("warn.exe|5|text");
        // SPLASH is counted per process: one entry each for pids 5 and 6, including the one whose
        // handle is 0.
        assertEquals(List.of("5", "6"), splash.due(first).stream().map(p -> p.pid).toList());
        assertTrue(splash.due(first).isEmpty());

        Main.ProcessReaction kill = Main.ProcessReaction.parse("warn.exe");
        // KILL yields one entry when the exe matches, however many processes match, and it is not
        // remembered: each call yields it again.
        assertEquals(1, kill.due(first).size());
        assertEquals(1, kill.due(first).size());
        assertTrue(kill.due(new TreeSet<>(List.of(proc("C:\\x\\other.exe", "7", "1")))).isEmpty());
    }

    @Test
    void mtsUpdateRunsOnlyWhenTheSizeChanges() throws Exception {
        Main app = new Main();
        app.settings = GameLibraryTest.newSettings();
        // None of these four calls may start an update. The repeated size with spaces around it,
        // null and the empty string all count as no change.
        app.onMTSUpdate("1000");
        app.onMTSUpdate(" 1000 ");
        app.onMTSUpdate(null);
        app.onMTSUpdate("");
        // The update runs off the calling thread, so the sleep gives any error time to be logged
        // before the list is checked.
        Thread.sleep(500);
        assertTrue(errors.isEmpty(), errors.toString());

        // a new size runs MTSUpdate.ps1 through PowerShell, which is missing here
        app.onMTSUpdate("1001");
        assertTrue(waitFor(() -> errors.stream().anyMatch(e -> e.contains("MTSUpdate.ps1"))), errors.toString());
        errors.clear();
        // The same new size again starts nothing, because the size seen last is now 1001.
        app.onMTSUpdate("1001");
        Thread.sleep(500);
        assertTrue(errors.isEmpty(), errors.toString());
    }
}
