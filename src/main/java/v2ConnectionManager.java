import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The connection to the bot's server: a WebSocket over TLS carrying text lines. The first line
 * sent identifies this PC: "#hello:<pcGuid>:<sessionUUID>:<userId>:<pcName>". The server answers
 * it with "#config:<pcGuid>:<id>:<json>" (S3 endpoint and keys, YaPlay data), handled here; every
 * other line goes through v2ServerMessage.parse to the listeners, on one thread and in order. A
 * failed or lost connection is tried again after a delay that doubles from 1 s up to 30 s.
 */
public class v2ConnectionManager implements WebSocket.Listener {
    private static final String SERVER_URL = "wss://bot.example/ws";
    private static final long MIN_RECONNECT_DELAY_MS = 1_000;
    private static final long MAX_RECONNECT_DELAY_MS = 30_000;
    private static final long PING_INTERVAL_MS = 30_000;
    private static final long SEND_TIMEOUT_MS = 10_000;

    public interface ConnectionListener {
        void onConnected();
        void onServerMessage(v2ServerMessage message);
        void onConnectionFailed();
    }

    private final v2Settings settings;
    private final Runnable onS3Data;
    private final Runnable onYaPlayData;
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "BotConnection"));
    /**
     * Listeners are called here, so a slow listener never holds up the socket's reading.
     */
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "BotConnectionEvents"));
    private final StringBuilder partialText = new StringBuilder();

    /**
     * The open connection, null while there is none. Guarded by this.
     */
    private WebSocket webSocket;
    private long reconnectDelayMs = MIN_RECONNECT_DELAY_MS;

    /**
     * @param onS3Data     called after the server's S3 endpoint and keys were put into settings
     * @param onYaPlayData called after the server's YaPlay setup key and management address were
     *                     put into settings
     */
    public v2ConnectionManager(v2Settings settings, Runnable onS3Data, Runnable onYaPlayData) {
        this.settings = settings;
        this.onS3Data = onS3Data;
        this.onYaPlayData = onYaPlayData;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void start() {
        scheduler.execute(this::connect);
        scheduler.scheduleAtFixedRate(this::ping, PING_INTERVAL_MS, PING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void connect() {
        v2Loger.message(v2Message.newMessage("подключение к серверу бота " + SERVER_URL));
        httpClient.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .buildAsync(URI.create(SERVER_URL), this)
                .whenComplete((ws, e) -> {
                    if (e != null) connectionLost(null, "не удалось подключиться к серверу бота", e);
                });
    }

    /**
     * Sends one line to the server.
     *
     * @throws IllegalStateException when there is no connection
     */
    public synchronized void sendAnswer(String answer) throws Exception {
        if (webSocket == null) throw new IllegalStateException("нет соединения с сервером бота");
        send(webSocket, answer);
    }

    /**
     * A send that fails or does not finish in time gives the connection up, so the next one
     * starts clean.
     */
    private synchronized void send(WebSocket ws, String text) throws Exception {
        try {
            ws.sendText(text, true).get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            ws.abort();
            connectionLost(ws, "не удалось отправить сообщение серверу бота", e);
            throw e;
        }
    }

    private void ping() {
        WebSocket ws;
        synchronized (this) {
            ws = webSocket;
        }
        if (ws == null) return;
        ws.sendPing(ByteBuffer.allocate(0)).whenComplete((w, e) -> {
            if (e != null) {
                ws.abort();
                connectionLost(ws, "соединение с сервером бота потеряно", e);
            }
        });
    }

    /**
     * Acts once per connection: later reports about a connection already given up are ignored.
     */
    private synchronized void connectionLost(WebSocket ws, String text, Throwable cause) {
        if (ws != webSocket) return;
        webSocket = null;
        if (cause instanceof CompletionException && cause.getCause() != null) cause = cause.getCause();
        String reason = cause == null ? "" : ": " + cause;
        v2Loger.message(v2Message.newAlarm(text + reason + "; повтор через " + reconnectDelayMs / 1000 + " с", null));
        scheduler.schedule(this::connect, reconnectDelayMs, TimeUnit.MILLISECONDS);
        reconnectDelayMs = Math.min(reconnectDelayMs * 2, MAX_RECONNECT_DELAY_MS);
        for (ConnectionListener listener : listeners) {
            events.execute(() -> {
                try {
                    listener.onConnectionFailed();
                } catch (Exception e) {
                    v2Loger.message(v2Message.newError("ошибка обработки разрыва соединения с сервером бота", e));
                }
            });
        }
    }

    @Override
    public void onOpen(WebSocket ws) {
        partialText.setLength(0);
        ws.request(Long.MAX_VALUE);
        synchronized (this) {
            webSocket = ws;
            reconnectDelayMs = MIN_RECONNECT_DELAY_MS;
            try {
                send(ws, "#hello:" + settings.pcGuid + ":" + settings.sessionUUID + ":" + settings.userId + ":" + settings.pcName);
            } catch (Exception e) {
                return;
            }
        }
        v2Loger.message(v2Message.newMessage("соединение с сервером бота установлено"));
        for (ConnectionListener listener : listeners) {
            events.execute(() -> {
                try {
                    listener.onConnected();
                } catch (Exception e) {
                    v2Loger.message(v2Message.newError("ошибка обработки подключения к серверу бота", e));
                }
            });
        }
    }

    /**
     * A message may come in parts; each of its lines is one server message.
     */
    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        partialText.append(data);
        if (last) {
            String text = partialText.toString();
            partialText.setLength(0);
            for (String line : text.split("\r?\n")) {
                if (!line.isBlank()) events.execute(() -> receive(line));
            }
        }
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
        connectionLost(ws, "сервер бота закрыл соединение (" + statusCode + " " + reason + ")", null);
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        connectionLost(ws, "соединение с сервером бота потеряно", error);
    }

    private void receive(String line) {
        v2ServerMessage message;
        boolean config = line.startsWith("#config:");
        try {
            if (config) {
                // The S3 keys are not logged.
                String[] split = line.split(":", 4);
                if (split.length != 4) throw new IllegalArgumentException("Некорректный формат");
                message = new v2ServerMessage(this, split[0], split[1], split[2], new String[]{split[3]});
            } else {
                v2Loger.message(v2Message.newMessage("сообщение сервера бота: " + line));
                message = v2ServerMessage.parse(this, line);
            }
        } catch (IllegalArgumentException e) {
            v2Loger.message(v2Message.newAlarm("сообщение сервера бота не разобрано (" + e.getMessage() + "): " + line, null));
            return;
        }
        if (!Objects.equals(message.pcGuid, settings.pcGuid)) {
            v2Loger.message(v2Message.newError("сообщение сервера бота отклонено: " + message.type,
                    new v2ServerMessage.WrongPCGuidException(message, settings.pcGuid)));
            return;
        }
        if (config) {
            try {
                applyConfig(message);
            } catch (Exception e) {
                v2Loger.message(v2Message.newError("не удалось применить данные от сервера бота", e));
            }
            return;
        }
        for (ConnectionListener listener : listeners) {
            try {
                listener.onServerMessage(message);
            } catch (Exception e) {
                v2Loger.message(v2Message.newError("ошибка обработки команды " + message.type, e));
            }
        }
    }

    /**
     * The JSON may hold endpointS3, accessKeyS3, secretKeyS3, sendSavesToS3 (the S3 data) and
     * yaPlayHostSetupKey, yaPlayManagementUrl (the YaPlay data); each part is applied when its
     * first key is there.
     */
    private void applyConfig(v2ServerMessage message) throws Exception {
        JSONObject json = (JSONObject) new JSONParser().parse(message.args[0]);
        if (json.get("endpointS3") != null) {
            settings.endpointS3 = json.get("endpointS3").toString();
            settings.accessKeyS3 = String.valueOf(json.get("accessKeyS3"));
            settings.secretKeyS3 = String.valueOf(json.get("secretKeyS3"));
            settings.sendSavesToS3 = Boolean.TRUE.equals(json.get("sendSavesToS3"));
            v2Loger.message(v2Message.newMessage("получены данные S3 от сервера бота: " + settings.endpointS3
                    + ", отправка сейвов в S3: " + settings.sendSavesToS3));
            onS3Data.run();
        }
        if (json.get("yaPlayHostSetupKey") != null) {
            settings.yaPlayHostSetupKey = json.get("yaPlayHostSetupKey").toString();
            settings.yaPlayManagementUrl = String.valueOf(json.getOrDefault("yaPlayManagementUrl", ""));
            v2Loger.message(v2Message.newMessage("получены данные YaPlay от сервера бота"));
            onYaPlayData.run();
        }
    }
}
