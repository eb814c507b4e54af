/*
 * Turns logged errors and the crash report into form posts to one server address. onError and
 * sendCrash only put tasks on a single daemon worker, so reports leave strictly in submission
 * order, and send and postForm run on that thread alone. sendCrash then blocks until its own task
 * has ended. Listeners hear of the first report the server accepted and of the end of the crash
 * report.
 */
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Error reports to the server. As v2Loger's error listener it posts every ERROR and CRASH message,
 * and sendCrash posts the crash report of the program. Each report is a form POST to the
 * client-post address, as v2SiteSaveTransport makes them: type=error_report, kind (ERROR or
 * CRASH), pcName (the settings' one, or this computer's name), pcGuid, userId, sessionUUID, text,
 * stack (the exception's stack trace, or empty); the crash report adds log, the end of this
 * run's err.log. Reports go out one by one on a background thread, in the order they were made.
 * A failed post is logged as an ALARM, which reaches no error listener, so sending never
 * reports itself.
 */
public class v2Sender implements v2Loger.OnErrorListener {
    /**
     * onFirstDataSent is called on the queue's thread, and onCrashSent on the thread that called
     * sendCrash.
     */
    public interface OnSentListener {
        void onFirstDataSent();
        void onCrashSent();
    }

    protected static String postURL = "https://save-server.example/v2_client_post.php";
    /**
     * The crash report carries at most the last 65536 characters of err.log.
     */
    private static final int CRASH_LOG_CHARS = 64 * 1024;

    private final v2Settings settings;
    /**
     * Copy-on-write, so a listener added from another thread cannot disturb the queue thread while
     * it iterates.
     */
    private final List<OnSentListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single worker keeps the reports in order. As a daemon it does not keep the JVM running, so
     * reports still queued at exit are not sent.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "v2Sender");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read and written only on the queue thread, so it needs no lock. Once true it stays true, so
     * onFirstDataSent fires once per sender, after the first HTTP 200.
     */
    private boolean firstDataSent = false;

    public v2Sender(v2Settings settings) {
        this.settings = settings;
    }

    public void addOnSendListener(OnSentListener listener) {
        listeners.add(listener);
    }

    /**
     * Posts the crash report after the reports still queued, and waits for it. The listeners'
     * onCrashSent follows whether or not the report got through.
     */
    public void sendCrash() {
        try {
            // The crash log is read inside the task, on the queue thread, after every earlier
            // report. get() blocks the caller until this post ends. An exception thrown inside the
            // task comes back here wrapped in an ExecutionException.
            queue.submit(() -> send(v2Loger.messageType.CRASH, "аварийное завершение программы", null, crashLog())).get();
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm("отчет о сбое не отправлен", e));
        }
        for (OnSentListener listener : listeners) listener.onCrashSent();
    }

    @Override
    public void onError(v2Message message) {
        // Returns at once; the message's fields are read only when the task runs.
        queue.submit(() -> send(message.type, message.text, message.exception, null));
    }

    /** Runs on the queue's thread only. */
    private void send(v2Loger.messageType kind, String text, Exception exception, String log) {
        // A LinkedHashMap keeps the form fields in the order they are put here.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("type", "error_report");
        form.put("kind", String.valueOf(kind));
        form.put("pcName", pcName());
        // Without settings the ids are sent as empty strings. safe turns nulls into "" because
        // URLEncoder cannot encode null.
        form.put("pcGuid", settings == null ? "" : safe(settings.pcGuid));
        form.put("userId", settings == null ? "" : safe(settings.userId));
        form.put("sessionUUID", settings == null ? "" : safe(settings.sessionUUID));
        form.put("text", safe(text));
        form.put("stack", stackTrace(exception));
        if (log != null) form.put("log", log);
        try {
            int code = postForm(form);
            // Any status other than 200, even another 2xx, counts as not accepted and does not
            // count as the first data sent.
            if (code != 200) {
                v2Loger.message(v2Message.newAlarm("отчет об ошибке не принят сервером: HTTP " + code, null));
                return;
            }
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm("не удалось отправить отчет об ошибке", e));
            return;
        }
        if (!firstDataSent) {
            firstDataSent = true;
            for (OnSentListener listener : listeners) listener.onFirstDataSent();
        }
    }

    private int postForm(Map<String, String> form) throws Exception {
        // Each key and value is URL-encoded in UTF-8, with spaces as '+'. For example, text "a
        // b&c" becomes text=a+b%26c.
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (!encoded.isEmpty()) encoded.append('&');
            encoded.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            encoded.append('=');
            encoded.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        // URLEncoder output is pure ASCII, so the byte count equals the encoded length, and the
        // fixed-length mode below needs that exact count.
        byte[] body = encoded.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URI(postURL).toURL().openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // A connection that takes more than 10 s to open, or a read that waits more than 30 s,
            // ends in an exception that send logs.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            return connection.getResponseCode();
        } finally {
            // disconnect runs on success and on failure alike.
            connection.disconnect();
        }
    }

    private String pcName() {
        // A blank pcName setting counts as unset. If the host-name lookup also fails, the field is
        // sent empty.
        if (settings != null && settings.pcName != null && !settings.pcName.isBlank()) return settings.pcName;
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "";
        }
    }

    /** The end of this run's err.log (alarms, errors and their stack traces), or "" without one. */
    private String crashLog() {
        if (settings == null || settings.videoPath == null) return "";
        Path errLog = Paths.get(settings.videoPath, "logs", "latest", "err.log");
        try {
            String text = Files.readString(errLog, StandardCharsets.UTF_8);
            // Keeps the tail of the log: a 100000-character log yields its characters 34464 to
            // 99999. A missing file, or bytes that are not valid UTF-8, make readString throw, and
            // the result is "".
            return text.length() > CRASH_LOG_CHARS ? text.substring(text.length() - CRASH_LOG_CHARS) : text;
        } catch (Exception e) {
            return "";
        }
    }

    private static String stackTrace(Exception exception) {
        if (exception == null) return "";
        StringWriter writer = new StringWriter();
        // The written trace includes causes and suppressed exceptions.
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
