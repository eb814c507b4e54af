import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;

/**
 * The saves doctor opened by Ctrl+Shift+F2 (as the key hook hands the keys over): the session
 * request, the server's #session_answer and the session's zips listed from S3 (moto_server).
 */
class SavesDoctorTest {
    static final String SESSION = "0b7c6a52-1f4e-4f55-9a52-3c1b3c7c2a10";

    @TempDir
    Path dir;
    Main app;
    v2Settings settings;
    ServerCommandsTest.Recorder connection;
    v2SavesDoctor doctor;
    JDialog dialog;

    @BeforeEach
    void open() throws Exception {
        app = new Main();
        settings = ServerCommandsTest.newSettings(dir);
        connection = new ServerCommandsTest.Recorder(settings);
        doctor = new v2SavesDoctor(app, settings, connection);
        for (int key : new int[]{NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_SHIFT, NativeKeyEvent.VC_F2}) {
            doctor.nativeKeyPressed(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 0, key, NativeKeyEvent.CHAR_UNDEFINED));
        }
        dialog = ServerCommandsTest.awaitDialog("Менеджер сейвов");
    }

    @AfterEach
    void close() throws Exception {
        GlobalScreen.removeNativeKeyListener(doctor);
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    void findListsTheSessionsZipsInTheTmpBucket() throws Exception {
        int port = SaveQueueTest.freePort();
        Process moto = SaveQueueTest.startMoto(port, "tmp");
        try {
            String s3 = "http://127.0.0.1:" + port;
            HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            for (String path : List.of("/tmp/" + SESSION + "/game-a.zip", "/tmp/" + SESSION + "/game-b.zip",
                    "/tmp/other-session/game-a.zip", "/tmp/" + SESSION + "/notes.txt")) {
                http.send(HttpRequest.newBuilder(URI.create(s3 + path)).header("Content-Type", "application/zip")
                        .PUT(HttpRequest.BodyPublishers.ofString("zip")).build(), HttpResponse.BodyHandlers.discarding());
            }
            settings.endpointS3 = s3;
            settings.accessKeyS3 = "test";
            settings.secretKeyS3 = "test";
            app.minioStorageService = new MinioStorageService(settings);

            find("2025-12-19 23:10:15");
            String request = connection.next();
            assertTrue(request.startsWith("#session_request:pc-1:sess-1:"), request);
            JSONObject payload = (JSONObject) new JSONParser().parse(request.substring("#session_request:pc-1:sess-1:".length()));
            assertEquals("42|test-pc|2025-12-19 23:10:15", payload.get("userId") + "|" + payload.get("pcName") + "|" + payload.get("startTime"));

            answer("{\"status\":\"ok\",\"sessionUUID\":\"" + SESSION + "\",\"saveGuidMap\":{}}");
            awaitStatus("Найдено объектов: 2. Двойной клик импортирует выбранные сейвы.");
            List<String> items = onEdt(() -> {
                ListModel<?> model = ServerCommandsTest.find(dialog, JList.class, l -> true).getModel();
                List<String> result = new ArrayList<>();
                for (int i = 0; i < model.getSize(); i++) result.add(model.getElementAt(i).toString());
                return result;
            });
            assertEquals(List.of("Неизвестная игра (game-a) - tmp/" + SESSION + "/game-a.zip | 0 KB",
                    "Неизвестная игра (game-b) - tmp/" + SESSION + "/game-b.zip | 0 KB"), items);
        } finally {
            moto.destroy();
        }
    }

    @Test
    void badDatesAndUnusableAnswersAreShown() throws Exception {
        find("2025-02-30 10:00:00");
        awaitStatus("Формат даты: 2025-12-19 23:10:15.");
        assertTrue(connection.sent.isEmpty());

        find("2025-12-19 23:10:15");
        connection.next();
        answer("{\"status\":\"not_found\",\"message\":\"Сессия не найдена.\"}");
        awaitStatus("Сессия не найдена.");

        answer("{\"status\":\"ok\",\"sessionUUID\":\"not-a-uuid\"}");
        awaitStatus("Не удалось обработать ответ сервера: Invalid UUID string: not-a-uuid");
        assertEquals("#answer:pc-1:sess-1:5:42:Invalid UUID string: not-a-uuid", connection.next());
    }

    void find(String startTime) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ServerCommandsTest.all(dialog, JTextField.class).get(1).setText(startTime);
            ServerCommandsTest.find(dialog, AbstractButton.class, b -> "Найти".equals(b.getText())).doClick();
        });
    }

    void answer(String json) {
        doctor.onServerMessage(v2ServerMessage.parse(connection, "#session_answer:pc-1:5:" + json));
    }

    /**
     * The status line is the dialog's last label.
     */
    void awaitStatus(String text) throws Exception {
        String status = "";
        for (int i = 0; i < 100; i++) {
            status = onEdt(() -> {
                List<JLabel> labels = ServerCommandsTest.all(dialog, JLabel.class);
                return labels.get(labels.size() - 1).getText();
            });
            if (status.equals(text)) return;
            Thread.sleep(100);
        }
        assertEquals(text, status);
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        List<T> result = new ArrayList<>();
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
        return result.get(0);
    }
}
