/*
 * Stand-in for the project's web hosts, which can't be reached here: updates.example (the
 * Updater's check data and setup, the MTS size poll), downloads.example (YaPlayHost.zip),
 * save-server.example (v2_client_post.php: site save statuses, state backups, error reports),
 * upload-host.example (client_logs.php: host log uploads) and wallpapers.example.
 *
 * JDK only: java stubs/WebServer.java (after stubs/setup.sh). HTTPS on $STUB_IP:443 (default
 * 127.0.0.1) with stubs/work/stub.p12. GET and HEAD serve files from stubs/work/www/<host>/;
 * what is missing there at start is made: a setup file, YaPlayHost.zip holding YaPlayHost.exe,
 * blank wallpapers. The check data (updates.example/d/YaEyeBotCheckDataOnline.txt) is made by
 * run.sh with v2BotCheckData. The MTS size is the text of stubs/work/mts_size.txt (edit it to
 * change the size). POSTs are printed; v2_client_post.php keeps the states that
 * site_save_state_put sent and gives them back to site_save_state_get, and appends error reports
 * to stubs/work/reports.txt; client_logs.php stores the upload in stubs/work/uploads/.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebServer {
    static final Path WORK = Path.of(System.getProperty("stubs.work", "stubs/work"));
    static final Path WWW = WORK.resolve("www");
    static final Map<String, String> states = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        String ip = System.getenv().getOrDefault("STUB_IP", "127.0.0.1");
        int port = Integer.parseInt(System.getenv().getOrDefault("STUB_WEB_PORT", "443"));
        makeMissingFiles();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(WORK.resolve("stub.p12").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", WebServer::handle);
        server.start();
        log("web stand-in on https://" + ip + ":" + port + ", files from " + WWW.toAbsolutePath());
    }

    static void makeMissingFiles() throws IOException {
        Files.createDirectories(WORK.resolve("uploads"));
        Path setup = WWW.resolve("updates.example/d/YaEyeBot_Setup.exe");
        if (!Files.exists(setup)) {
            Files.createDirectories(setup.getParent());
            Files.writeString(setup, "stand-in for YaEyeBot_Setup.exe\n");
        }
        Path mtsSize = WORK.resolve("mts_size.txt");
        if (!Files.exists(mtsSize)) Files.writeString(mtsSize, "104857600\n");
        Path zip = WWW.resolve("downloads.example/downloads/host/YaPlayHost.zip");
        if (!Files.exists(zip)) {
            Files.createDirectories(zip.getParent());
            try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("YaPlayHost.exe"));
                out.write("stand-in for YaPlayHost.exe\n".getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        for (String name : new String[]{"yaplay.jpg", "yaplay_ak.jpg", "yaplay_ag.jpg", "yaplay_ap.jpg"}) {
            Path jpg = WWW.resolve("wallpapers.example/d/" + name);
            if (!Files.exists(jpg)) {
                Files.createDirectories(jpg.getParent());
                ImageIO.write(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB), "jpg", jpg.toFile());
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                log("POST https://" + host + ex.getRequestURI() + " (" + body.length + " bytes)");
                if (path.equals("/v2_client_post.php")) clientPost(ex, body);
                else if (path.equals("/api/client_logs.php")) clientLogs(ex, body);
                else send(ex, 404, "not found");
                return;
            }
            if (path.equals("/v2_mts_new_size.php")) {
                String size = Files.readString(WORK.resolve("mts_size.txt")).trim();
                log(method + " https://" + host + path + " -> " + size);
                send(ex, 200, size + "\n");
                return;
            }
            Path file = WWW.resolve(host).resolve(path.substring(1)).normalize();
            boolean found = file.startsWith(WWW.resolve(host)) && Files.isRegularFile(file);
            log(method + " https://" + host + path + (found ? "" : " -> 404"));
            if (!found) {
                send(ex, 404, "not found");
                return;
            }
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC)));
            if (method.equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file, out);
            }
        } catch (Exception e) {
            log("error: " + e);
        }
    }

    static void clientPost(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        form.forEach((k, v) -> System.out.println("    " + k + " = " + v));
        String type = form.getOrDefault("type", "");
        switch (type) {
            case "site_save_status" -> send(ex, 200, "{\"ok\":true}");
            case "site_save_state_put" -> {
                String state = form.getOrDefault("state", "");
                String key = field(state, "sessionUUID") + "/" + field(state, "gGuid");
                states.put(key, state);
                log("state stored for " + key);
                send(ex, 200, "{\"ok\":true}");
            }
            case "site_save_state_get" -> {
                String key = form.getOrDefault("saveSessionUUID", "") + "/" + form.getOrDefault("gGuid", "");
                String state = states.get(key);
                log(state == null ? "no state for " + key : "state returned for " + key);
                if (state == null) send(ex, 404, "{\"ok\":false,\"error\":\"no state\"}");
                else send(ex, 200, state);
            }
            case "error_report" -> {
                StringBuilder report = new StringBuilder("---- " + now() + "\n");
                form.forEach((k, v) -> report.append(k).append(": ").append(v).append('\n'));
                Files.writeString(WORK.resolve("reports.txt"), report, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(ex, 200, "{\"ok\":true}");
            }
            default -> send(ex, 400, "{\"ok\":false,\"error\":\"unknown type\"}");
        }
    }

    /** A multipart upload: the fields are printed, the file part is stored in stubs/work/uploads/. */
    static void clientLogs(HttpExchange ex, byte[] body) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, "{\"ok\":false,\"error\":\"not multipart\"}");
            return;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        String stored = null;
        while (pos >= 0) {
            int headStart = pos + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delimiter, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String field = name.find() ? name.group(1) : "?";
            if (filename.find()) {
                Path target = WORK.resolve("uploads").resolve(System.currentTimeMillis() + "-"
                        + Path.of(filename.group(1)).getFileName());
                Files.write(target, java.util.Arrays.copyOfRange(body, dataStart, dataEnd));
                stored = target.toString();
                System.out.println("    " + field + " = file " + filename.group(1) + " (" + (dataEnd - dataStart)
                        + " bytes) stored as " + target);
            } else {
                System.out.println("    " + field + " = " + new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        if (stored == null) send(ex, 400, "{\"ok\":false,\"error\":\"no file\"}");
        else send(ex, 200, "{\"ok\":true}");
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A top-level string field of the state JSON. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static synchronized void log(String text) {
        System.out.println(now() + " " + text);
        System.out.flush();
    }
}
