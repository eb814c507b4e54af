import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The program's log: each message is a timestamped line on System.out (System.err for alarms,
 * errors and crashes, with the stack trace), which logToFiles sends into videoPath/logs/latest.
 * ERROR and CRASH messages also reach every error listener.
 */
public class v2Loger {
    public enum messageType {CASUAL, ALARM, ERROR, CRASH}

    public interface OnErrorListener {
        void onError(v2Message message);
    }

    public static v2Settings settings;
    private static final List<OnErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    public static void addOnErrorListener(OnErrorListener listener) {
        errorListeners.add(listener);
    }

    public static void message(v2Message m) {
        synchronized (v2Loger.class) {
            PrintStream out = m.type == messageType.CASUAL ? System.out : System.err;
            String prefix = m.type == messageType.CASUAL ? ":: " : ":: " + m.type + ": ";
            out.printf("%1$tF %1$tT %2$s%n", new Date(), prefix + m.text);
            if (m.exception != null) m.exception.printStackTrace(out);
            out.flush();
        }
        if (m.type == messageType.ERROR || m.type == messageType.CRASH) {
            for (OnErrorListener listener : errorListeners) listener.onError(m);
        }
    }

    private static Path latestDir() {
        return Paths.get(settings.videoPath, "logs", "latest");
    }

    /**
     * System.out and System.err go on into out.log and err.log in videoPath/logs/latest.
     */
    public static void logToFiles() throws Exception {
        Path dir = latestDir();
        Files.createDirectories(dir);
        System.setOut(new PrintStream(new FileOutputStream(dir.resolve("out.log").toFile(), true), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(dir.resolve("err.log").toFile(), true), true, StandardCharsets.UTF_8));
    }

    /**
     * The previous run's logs (videoPath/logs/latest/*.log) are zipped into videoPath/logs and
     * deleted. Logging is not set up yet, so what happened is returned.
     */
    public static List<v2Message> zipLogs() {
        var messages = new ArrayList<v2Message>();
        if (settings == null) return messages;
        Path dir = latestDir();
        var logs = new ArrayList<Path>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.log")) {
            for (Path p : stream) logs.add(p);
        } catch (IOException e) {
            messages.add(v2Message.newMessage("прошлых логов нет: " + dir));
            return messages;
        }
        if (logs.isEmpty()) return messages;
        Path zip = dir.getParent().resolve(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (Path p : logs) {
                zos.putNextEntry(new ZipEntry(p.getFileName().toString()));
                Files.copy(p, zos);
                zos.closeEntry();
            }
        } catch (IOException e) {
            messages.add(v2Message.newError("не удалось заархивировать логи в " + zip, e));
            return messages;
        }
        for (Path p : logs) {
            try {
                Files.delete(p);
            } catch (IOException e) {
                messages.add(v2Message.newAlarm("не удалось удалить лог " + p, e));
            }
        }
        messages.add(v2Message.newMessage("Логи прошлого запуска заархивированы: " + zip));
        return messages;
    }
}
