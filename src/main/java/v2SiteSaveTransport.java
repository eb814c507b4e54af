/*
 * Sends save-related data to a fixed HTTP endpoint as URL-encoded POST forms. sendStatus builds a
 * form from settings plus a JSON payload, tries it up to three times with growing pauses, and
 * falls back to queueing the payload over the app's WSS channel when no attempt gets HTTP 200.
 * putStateAsync posts a state backup in the background and only logs problems, while getState
 * posts a lookup and returns code, body and error instead of throwing. All three go through
 * postForm, which opens a new connection per call.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.simple.JSONObject;

public class v2SiteSaveTransport {
    /**
     * HTTP_CONFIRMED means an attempt got 200, WSS_QUEUED that app.sendWssMessage returned true,
     * FAILED anything else.
     */
    public enum StatusSendResult {
        HTTP_CONFIRMED,
        WSS_QUEUED,
        FAILED
    }

    /**
     * Result of getState: code and body from the server, or code 0 with the exception text in
     * error when the request failed; body and error are never null.
     */
    public static class StateGetResult {
        public final int code;
        public final String body;
        public final String error;

        private StateGetResult(int code, String body, String error) {
            this.code = code;
            this.body = body == null ? "" : body;
            this.error = error == null ? "" : error;
        }
    }

    private static final String BBB_POST_URL = "https://save-server.example/v2_client_post.php";
    /**
     * Pause before each attempt: the first goes at once, the next after 5 s, the last after 10 s,
     * so three attempts with at least 15 s of waiting.
     */
    private static final long[] STATUS_RETRY_DELAYS_MS = {0L, 5000L, 10000L};

    private final Main app;
    private final v2Settings settings;

    /**
     * Leaves app and settings null; sendStatus then throws IllegalStateException, while
     * putStateAsync and getState do not use them.
     */
    public v2SiteSaveTransport() {
        this(null, null);
    }

    public v2SiteSaveTransport(Main app, v2Settings settings) {
        this.app = app;
        this.settings = settings;
    }

    /**
     * Отправка статуса через HTTP POST на BBB.
     * При неудаче: retry по 3 попыткам, затем fallback на WSS.
     * Возвращает результат отправки.
     */
    public StatusSendResult sendStatus(JSONObject payload) {
        if (app == null || settings == null)
            throw new IllegalStateException("Транспорт статусов site_saves не инициализирован");

        // Insertion order is kept, so the fixed fields lead the encoded body.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("type", "site_save_status");
        form.put("userId", safe(settings.userId));
        form.put("pcGuid", safe(settings.pcGuid));
        form.put("sessionUUID", safe(settings.sessionUUID));
        for (Object entryObject : payload.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObject;
            String key = String.valueOf(entry.getKey());
            // Payload keys cannot replace the fixed type, userId or pcGuid, and its sessionUUID is
            // sent as saveSessionUUID; e.g. payload {status=done, sessionUUID=S2} adds status=done
            // and saveSessionUUID=S2 beside the settings' sessionUUID.
            if (key.equals("type") || key.equals("userId") || key.equals("pcGuid")) continue;
            form.put(key.equals("sessionUUID") ? "saveSessionUUID" : key,
                    entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }

        // These three values are used only in log lines.
        String status = payload.get("status") == null ? "" : String.valueOf(payload.get("status"));
        String saveSessionUUID = payload.get("sessionUUID") == null ? "" : String.valueOf(payload.get("sessionUUID"));
        String gGuid = payload.get("gGuid") == null ? "" : String.valueOf(payload.get("gGuid"));
        String lastError = "HTTP-запрос не выполнен";

        for (int attempt = 0; attempt < STATUS_RETRY_DELAYS_MS.length; attempt++) {
            if (STATUS_RETRY_DELAYS_MS[attempt] > 0) {
                try {
                    Thread.sleep(STATUS_RETRY_DELAYS_MS[attempt]);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops retrying; the WSS fallback below still
                    // runs.
                    Thread.currentThread().interrupt();
                    lastError = "ожидание HTTP-повтора прервано";
                    break;
                }
            }

            try {
                HttpResult result = postForm(form, false);
                // Only 200 counts as confirmed; any other code, such as 500, is kept as lastError
                // and the next attempt runs.
                if (result.code == 200) {
                    v2Loger.message(v2Message.newMessage("Статус site_saves подтвержден по HTTP: status="
                            + status + ", sessionUUID=" + saveSessionUUID + ", gGuid=" + gGuid
                            + ", попытка=" + (attempt + 1)));
                    return StatusSendResult.HTTP_CONFIRMED;
                }
                lastError = "HTTP " + result.code;
            } catch (Exception e) {
                lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
        }

        v2Loger.message(v2Message.newError("Статус site_saves не подтвержден по HTTP после трех попыток: status="
                + status + ", sessionUUID=" + saveSessionUUID + ", gGuid=" + gGuid
                + ", причина=" + lastError, null));
        try {
            // The fallback carries the raw payload JSON, not the merged form, behind pcGuid and
            // the settings' sessionUUID.
            boolean sent = app.sendWssMessage("#site_save_status:" + settings.pcGuid + ":" + settings.sessionUUID
                    + ":" + payload.toJSONString());
            if (!sent) {
                v2Loger.message(v2Message.newAlarm("WSS fallback статуса site_saves не поставлен на отправку: status="
                        + status + ", sessionUUID=" + saveSessionUUID + ", gGuid=" + gGuid, null));
            }
            return sent ? StatusSendResult.WSS_QUEUED : StatusSendResult.FAILED;
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm("Ошибка WSS fallback статуса site_saves: status="
                    + status + ", sessionUUID=" + saveSessionUUID + ", gGuid=" + gGuid, e));
        }
        return StatusSendResult.FAILED;
    }

    public CompletableFuture<Void> putStateAsync(String stateJson) {
        // Runs on the default async executor; post failures are logged, so the returned future
        // completes normally.
        return CompletableFuture.runAsync(() -> {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("type", "site_save_state_put");
            form.put("state", safe(stateJson));
            try {
                HttpResult result = postForm(form, false);
                if (result.code != 200) {
                    v2Loger.message(v2Message.newAlarm("Резервная копия state не принята BBB: HTTP "
                            + result.code, null));
                }
            } catch (Exception e) {
                v2Loger.message(v2Message.newAlarm("Не удалось отправить резервную копию state на BBB", e));
            }
        });
    }

    public StateGetResult getState(String saveSessionUUID, String gGuid) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("type", "site_save_state_get");
        form.put("saveSessionUUID", safe(saveSessionUUID));
        form.put("gGuid", safe(gGuid));
        try {
            // The body is read here, unlike the status and backup posts, which only need the code.
            HttpResult result = postForm(form, true);
            return new StateGetResult(result.code, result.body, "");
        } catch (Exception e) {
            String error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            // Code 0 marks that no result was obtained; the cause is in error.
            return new StateGetResult(0, "", error);
        }
    }

    private HttpResult postForm(Map<String, String> form, boolean readBody) throws Exception {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (!encoded.isEmpty()) encoded.append('&');
            encoded.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            encoded.append('=');
            encoded.append(URLEncoder.encode(safe(entry.getValue()), StandardCharsets.UTF_8));
        }
        byte[] body = encoded.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URI(BBB_POST_URL).toURL().openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            // A fixed length sets Content-Length and streams the body without buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int code = connection.getResponseCode();
            String response = "";
            if (readBody) {
                // For codes of 400 and up the input stream throws, so the error stream is read; it
                // can be null, leaving the body empty.
                InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream != null) {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                        StringBuilder text = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) text.append(line);
                        response = text.toString();
                    }
                }
            }
            return new HttpResult(code, response);
        } finally {
            // Closes the connection after every post, successful or not.
            connection.disconnect();
        }
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    private static class HttpResult {
        private final int code;
        private final String body;

        private HttpResult(int code, String body) {
            this.code = code;
            this.body = body == null ? "" : body;
        }
    }
}
