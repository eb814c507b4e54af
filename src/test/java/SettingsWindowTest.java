/*
 * Starts the bot's settings window in a child JVM and checks what its buttons and its approve
 * action lead to. layout copies the distribution folder and the compiled classes into a temporary
 * tree and merges test values into settings.json. runBot launches Driver there, with the class
 * path pointed at that copy, and collects the "@key=value" lines Driver prints along with the exit
 * code. Driver starts Main on a daemon thread and waits for the window. It then clicks buttons
 * through the event dispatch thread, reading and closing each JOptionPane before the next click.
 * The test finally reads the files the approve action wrote.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings window of YaEyeBot, started through Main in its own JVM in a folder laid out like
 * the bot's (dist/YaEyeBot/, the classes beside it, ../YaEyeBotUpdater/), driven by Driver from
 * inside that JVM.
 */
class SettingsWindowTest {
    /**
     * Text of the approve button. It is used to find the button, and also as the readiness signal
     * in Driver.main, because button(...) returns null until the button is built.
     */
    static final String APPROVE = "Подтвердить настройки";

    @TempDir
    Path tmp;

    @Test
    void windowActionsEndInItsOwnDialogsAndApproveWritesSettings() throws Exception {
        // pcName and pcGuid start blank and are filled later through the window's fields, so the
        // saved values can only come from the approve action.
        Path bot = layout(tmp, Map.of("pcName", "", "pcGuid", ""));
        // The first-launch button is clicked with this empty file present under YaPlayHost/.
        Files.createDirectories(bot.resolve("YaPlayHost"));
        Files.writeString(bot.resolve("YaPlayHost/YaPlayHost.exe"), "");
        // "window" selects Driver.window; every value in r is a string, including "exit".
        Map<String, String> r = runBot(bot, "window");

        assertEquals("true", r.get("visible"));
        // The Windows tools are missing here; each ends in the window's own dialog
        assertTrue(r.get("shortcut").startsWith("Ошибка|Ярлык на рабочем столе не изменен"), r.get("shortcut"));
        // This click comes after Driver.window has set adminUser to "admin", so this is the
        // message the window gives with an admin user filled in.
        assertTrue(r.get("dispatcher").startsWith("Ошибка|Служба не установлена: Install_YaEyeDispatcher.bat не найден"), r.get("dispatcher"));
        assertTrue(r.get("policies").startsWith("Сброс политик|Не удалось сбросить политики"), r.get("policies"));
        assertEquals("Ошибка|ПК нужно опубликовать на YaPlay в Рабочем месте мерчанта, по инструкции.", r.get("firstLaunch"));
        // An empty or long name: refused with the window's message, nothing written
        assertEquals("Ошибка|Уникальное имя ПК - обязательное поле", r.get("emptyName"));
        assertEquals("Ошибка|Превышена максимальная длина имени ПК (20)", r.get("longName"));
        // "true" would mean that settings.json changed, or that a copy appeared in
        // ../YaEyeBotUpdater/, while the approvals were being refused.
        assertEquals("false", r.get("refusedWrote"));
        // approved: written, copied to ../YaEyeBotUpdater/, exit
        assertTrue(r.get("approved").contains("Настройки сохранены"), r.get("approved"));
        // Exit code 0 comes from the program itself once the confirmation dialog closes; Driver
        // exits with 2 if the process is still alive 30 seconds later.
        assertEquals("0", r.get("exit"));
        // The values are the ones Driver typed into the fields; pcName is "pc-one", set after the
        // two refused attempts.
        JSONObject saved = (JSONObject) new JSONParser().parse(new FileReader(bot.resolve("settings.json").toFile()));
        assertEquals("pc-one", saved.get("pcName"));
        assertEquals("mts-one", saved.get("mtsName"));
        assertEquals("0123456789abcdef", saved.get("pcGuid"));
        assertEquals("42", saved.get("userId"));
        // Driver never typed this flag; it is saved as "0" after the first-launch click that ended
        // in an error dialog.
        assertEquals("0", saved.get("yaPlayHostFirstLaunchDone"));
        Path updater = bot.resolveSibling("YaEyeBotUpdater");
        // The copies in the updater folder must match the bot's files byte for byte, for both
        // settings.json and processes.txt.
        assertEquals(Files.readString(bot.resolve("settings.json")), Files.readString(updater.resolve("settings.json")));
        assertEquals(Files.readString(bot.resolve("processes.txt")), Files.readString(updater.resolve("processes.txt")));
    }

    // ===== the bot's folder and its run =====

    /**
     * tmp/YaEyeBot from dist/YaEyeBot/ with the compiled classes in YaEyeBot/target/classes (so
     * the bot's root path is YaEyeBot/, as with the jar), an empty tmp/YaEyeBotUpdater/, and
     * settings.json with the given values.
     */
    static Path layout(Path tmp, Map<String, ?> settings) throws Exception {
        Path bot = tmp.resolve("YaEyeBot");
        // Both source folders are relative to the working directory, so the test must run from the
        // project root, where dist/YaEyeBot and target/classes exist.
        FileUtils.copyDirectory(new File("dist/YaEyeBot"), bot.toFile());
        // runBot later puts this copy into the child's class path in place of the project's own
        // target/classes.
        FileUtils.copyDirectory(new File("target/classes"), bot.resolve("target/classes").toFile());
        // Created empty so the refused approvals can be checked for not writing into it.
        Files.createDirectories(tmp.resolve("YaEyeBotUpdater"));
        // The distribution's settings.json is the base; putAll overwrites only the keys given and
        // leaves the rest as shipped.
        JSONObject json = (JSONObject) new JSONParser().parse(new FileReader(bot.resolve("settings.json").toFile()));
        json.putAll(settings);
        // json-simple's JSONObject is a HashMap, so the keys are written in its order, not in the
        // order of the original file.
        try (FileWriter writer = new FileWriter(bot.resolve("settings.json").toFile())) {
            json.writeJSONString(writer);
        }
        return bot;
    }

    /**
     * Runs Driver in its own JVM in the bot's folder; its key=value lines, and "exit".
     */
    static Map<String, String> runBot(Path bot, String mode) throws Exception {
        // The project's classes folder as a normalized absolute path, compared with each class
        // path entry below.
        String classes = Paths.get("target/classes").toAbsolutePath().normalize().toString();
        // Surefire puts the full test class path in surefire.test.class.path; outside Surefire the
        // JVM's own java.class.path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> entries = new ArrayList<>();
        // Every entry is kept in order except the project's classes folder, which is swapped for
        // the copy. Example: "target/classes" normalizes to the same absolute path as classes, so
        // it becomes "<tmp>/YaEyeBot/target/classes".
        for (String entry : cp.split(File.pathSeparator)) {
            boolean isClasses = Paths.get(entry).toAbsolutePath().normalize().toString().equals(classes);
            entries.add(isClasses ? bot.resolve("target/classes").toString() : entry);
        }
        // The log sits beside YaEyeBot/, not inside it, and is named per mode, e.g.
        // driver-window.log; stdout and stderr both go there.
        Path log = bot.resolveSibling("driver-" + mode + ".log");
        // The child uses the test's own Java installation and runs with bot as its working
        // directory, so relative paths such as settings.json resolve there.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(File.pathSeparator, entries), Driver.class.getName(), mode)
                .directory(bot.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // 90 seconds covers Driver's own 60-second wait for the window plus the actions; on
        // timeout the child is killed and its log is shown.
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the bot did not end:\n" + Files.readString(log));
        }
        Map<String, String> result = new HashMap<>();
        // Only lines that start with "@" and contain an '=' are kept. The key is the text between
        // the two, and the value is everything after the first '=', so a value may itself contain
        // '='.
        for (String line : Files.readAllLines(log)) {
            int eq = line.indexOf('=');
            if (line.startsWith("@") && eq > 0) result.put(line.substring(1, eq), line.substring(eq + 1));
        }
        // Added last, so it overrides any printed "@exit=" line.
        result.put("exit", Integer.toString(process.exitValue()));
        // A size of 1 means only "exit" is present, i.e. Driver printed nothing, for instance
        // because it failed before the window appeared.
        assertFalse(result.size() == 1, "no answer from the bot:\n" + Files.readString(log));
        return result;
    }

    /**
     * Runs in the bot's JVM: starts Main as the program does and drives its window from inside,
     * printing "@key=value" lines on the first System.out (Main sends the later one into its log).
     */
    static class Driver {
        /**
         * The System.out that Driver found at startup. Main redirects System.out later, and runBot
         * reads only this original stream.
         */
        static PrintStream out;

        public static void main(String[] args) throws Exception {
            out = System.out;
            // Main.main runs on its own thread so Driver can keep polling; as a daemon thread it
            // never keeps the JVM alive by itself.
            Thread start = new Thread(() -> Main.main(new String[0]), "start");
            start.setDaemon(true);
            start.start();
            long deadline = System.currentTimeMillis() + 60_000;
            // Polls every 100 ms, for up to 60 seconds, until both Main.app and its settings
            // window exist.
            while (Main.app == null || Main.app.settings == null) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("no settings window");
                Thread.sleep(100);
            }
            v2Settings w = Main.app.settings;
            // initWindow and showFirstTime run in one EDT task: the window is ready once its
            // approve button is there
            while (!onEdt(() -> button(w, APPROVE) != null)) Thread.sleep(100);
            print("visible", onEdt(w::isVisible));
            print("tray", onEdt(() -> SystemTray.getSystemTray().getTrayIcons().length));
            // args[0] is the mode passed by runBot; an unknown mode prints only visible and tray.
            switch (args[0]) {
                case "window" -> window(w);
                case "tray" -> tray(w);
                default -> { }
            }
            // Flushed so the printed lines reach the log before the JVM ends.
            out.flush();
            System.exit(0);
        }

        static void window(v2Settings w) throws Exception {
            // Each clickForDialog returns the dialog's "title|message" and closes the dialog
            // before the next click.
            print("shortcut", clickForDialog(button(w, "Добавить ярлык на стол")));
            onEdt(() -> { field(w, "adminUser").setText("admin"); return null; });
            print("dispatcher", clickForDialog(button(w, "Установить службу-диспетчер")));
            print("policies", clickForDialog(button(w, "Сброс политик")));
            print("firstLaunch", clickForDialog(button(w, "Запустить хост первый раз")));

            // Snapshot taken before the refused approvals and compared in refusedWrote.
            String before = Files.readString(Paths.get("settings.json"));
            // pcName is blank while the other fields hold valid values, so the empty name is the
            // only reason for refusal.
            onEdt(() -> {
                field(w, "pcName").setText("");
                field(w, "mtsName").setText("mts-one");
                field(w, "pcGuid").setText("0123456789abcdef");
                field(w, "userId").setText("42");
                return null;
            });
            print("emptyName", clickForDialog(button(w, APPROVE)));
            // 21 characters, one over the limit of 20 named in the expected message.
            onEdt(() -> { field(w, "pcName").setText("x".repeat(21)); return null; });
            print("longName", clickForDialog(button(w, APPROVE)));
            // True if either file was touched.
            print("refusedWrote", !Files.readString(Paths.get("settings.json")).equals(before)
                    || Files.exists(Paths.get("../YaEyeBotUpdater/settings.json")));

            onEdt(() -> { field(w, "pcName").setText("pc-one"); return null; });
            // the answer is printed before the dialog is closed: closing it ends the process
            SwingUtilities.invokeLater(button(w, APPROVE)::doClick);
            JOptionPane pane = awaitDialog();
            print("approved", pane.getMessage());
            out.flush();
            // Setting the value closes the JOptionPane; the test expects the program to exit with
            // 0 afterwards.
            onEdt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
            // If the process is still alive after 30 seconds, exit code 2 makes the test's exit
            // check fail.
            Thread.sleep(30_000);
            System.exit(2);
        }

        static void tray(v2Settings w) throws Exception {
            // First tray icon; throws if none is installed.
            var icon = onEdt(() -> SystemTray.getSystemTray().getTrayIcons()[0]);
            onEdt(() -> {
                // Its first action listener is called directly with a synthetic ActionEvent, as if
                // the icon had been activated.
                icon.getActionListeners()[0].actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, ""));
                return null;
            });
            print("restoredVisible", onEdt(w::isVisible));
            print("restoredTray", onEdt(() -> SystemTray.getSystemTray().getTrayIcons().length));
            // what the window manager reports when the window is minimised
            onEdt(() -> {
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_STATE_CHANGED, Frame.NORMAL, Frame.ICONIFIED));
                return null;
            });
            print("minimisedVisible", onEdt(w::isVisible));
            print("minimisedTray", onEdt(() -> SystemTray.getSystemTray().getTrayIcons().length));
        }

        static void print(String key, Object value) {
            // Newlines become spaces so each value stays on the one line runBot parses; a null
            // value prints as "null".
            out.println("@" + key + "=" + String.valueOf(value).replace('\n', ' '));
        }

        static <T> T onEdt(Callable<T> task) throws Exception {
            // Runs the task on the EDT and waits up to 30 seconds. A task exception arrives
            // wrapped in ExecutionException, and a timeout as TimeoutException. It still works
            // while a modal dialog is open, because Swing keeps dispatching events for modal
            // dialogs.
            FutureTask<T> future = new FutureTask<>(task);
            SwingUtilities.invokeLater(future);
            return future.get(30, TimeUnit.SECONDS);
        }

        // clicks, waits for the message dialog it leads to, closes it: "title|message"
        static String clickForDialog(AbstractButton button) throws Exception {
            // invokeLater, so a modal dialog cannot block this thread.
            SwingUtilities.invokeLater(button::doClick);
            JOptionPane pane = awaitDialog();
            // The title is read from the JDialog that holds the pane.
            String text = onEdt(() -> ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + "|" + pane.getMessage());
            onEdt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
            while (onEdt(pane::isShowing)) Thread.sleep(50);
            return text;
        }

        static JOptionPane awaitDialog() throws Exception {
            // Polls every 100 ms, for up to 30 seconds, for any showing JDialog that contains a
            // JOptionPane. If two dialogs are showing, the one returned follows Window.getWindows
            // order.
            long deadline = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < deadline) {
                JOptionPane pane = onEdt(() -> {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            List<JOptionPane> panes = all(window, JOptionPane.class);
                            if (!panes.isEmpty()) return panes.get(0);
                        }
                    }
                    return null;
                });
                if (pane != null) return pane;
                Thread.sleep(100);
            }
            throw new AssertionError("no dialog");
        }

        static AbstractButton button(JFrame w, String text) {
            // Exact text match, first in depth-first order; null if there is none, which the
            // readiness loop in Driver.main relies on.
            return all(w, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
        }

        // the window's text field bound to the settings field of that name
        static v2BoundTextField field(JFrame w, String name) throws Exception {
            // Reads the private "field" member of v2BoundTextField by reflection; it holds a
            // java.lang.reflect.Field whose name is matched against the given settings name.
            Field bound = v2BoundTextField.class.getDeclaredField("field");
            bound.setAccessible(true);
            for (v2BoundTextField f : all(w, v2BoundTextField.class)) {
                if (((Field) bound.get(f)).getName().equals(name)) return f;
            }
            throw new AssertionError("no field " + name);
        }

        static <T> List<T> all(Container root, Class<T> type) {
            // Depth-first over every nested container; a matching container is added before the
            // matches inside it.
            List<T> found = new ArrayList<>();
            Stream.of(root.getComponents()).forEach(c -> {
                if (type.isInstance(c)) found.add(type.cast(c));
                if (c instanceof Container) found.addAll(all((Container) c, type));
            });
            return found;
        }
    }
}
