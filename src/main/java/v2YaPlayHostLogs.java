/*
 * Packs log and config files from several fixed and configured Windows locations into a temporary
 * ZIP, then posts it as multipart form data to an upload endpoint or keeps a local copy.
 * collectAndUpload validates its input and calls createZip, which gathers files through addFile
 * and addLogFiles. Those fall back to copying the files as the configured admin user through runas
 * into a temp folder whenever the current user cannot see or read a source. Sources that still
 * cannot be packed are appended to the upload context sent to the server. Archives over the size
 * limit, failed uploads and exceptions all end with a copy in logs/latest under the video path,
 * and the temporary ZIP is deleted in the finally block.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class v2YaPlayHostLogs {

    /**
     * The query parameter tags every upload from this class as coming from the host side.
     */
    private static final String UPLOAD_URL = "https://upload-host.example/api/client_logs.php?source=host";
    /**
     * Absolute path of the runas tool; copyWithRunas checks that it exists before each fallback
     * copy and throws if it is absent.
     */
    private static final String RUNAS_PATH = "C:\\Windows\\System32\\runas.exe";
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes; an archive larger than this is never uploaded, only
     * saved locally.
     */
    private static final long MAX_ZIP_SIZE_BYTES = 20L * 1024L * 1024L;
    /**
     * Applied to both the connect and the read timeout, 30 seconds each.
     */
    private static final int HTTP_TIMEOUT_MS = 30_000;

    /**
     * Same as the full overload with movingsDetected false and no extra cloud log file.
     */
    public static void collectAndUpload(v2Settings settings,
                                        String sessionIdValue,
                                        String uploadContextValue) {
        collectAndUpload(settings, sessionIdValue, uploadContextValue, false);
    }

    /**
     * Same as the full overload without an extra cloud log file.
     */
    public static void collectAndUpload(v2Settings settings,
                                        String sessionIdValue,
                                        String uploadContextValue,
                                        boolean movingsDetected) {
        collectAndUpload(settings, sessionIdValue, uploadContextValue, movingsDetected, null);
    }

    /**
     * Never throws: every failure, including the argument checks below, is caught and logged as an
     * alarm. A failed check happens before the temp file exists, so nothing is saved locally in
     * that case.
     */
    public static void collectAndUpload(v2Settings settings,
                                        String sessionIdValue,
                                        String uploadContextValue,
                                        boolean movingsDetected,
                                        Path steamCloudLog) {
        // trim maps null to "", so the emptiness checks and later string joins never see null.
        sessionIdValue = trim(sessionIdValue);
        uploadContextValue = trim(uploadContextValue);
        Path zipPath = null;
        try {
            if (settings == null) {
                throw new IllegalArgumentException("настройки не указаны");
            }
            if (trim(settings.pcGuid).isEmpty()) {
                throw new IllegalArgumentException("pc_guid не указан");
            }
            if (sessionIdValue.isEmpty()) {
                throw new IllegalArgumentException("session_id не указан");
            }

            // The temp file is created before packing so that the catch block can still save it
            // and the finally block can delete it.
            zipPath = Files.createTempFile("yaplay-host-logs-", ".zip");
            List<String> skippedSources = new ArrayList<>();
            createZip(settings, zipPath, skippedSources, steamCloudLog);
            // Example: context "manual" with one skipped source X becomes "manual; не удалось
            // включить в host-zip: X"; an empty context becomes just the second part.
            if (!skippedSources.isEmpty()) {
                String skippedContext = "не удалось включить в host-zip: " + String.join("; ", skippedSources);
                uploadContextValue = uploadContextValue.isEmpty()
                        ? skippedContext
                        : uploadContextValue + "; " + skippedContext;
            }

            // createZip has closed its ZIP stream by now, so this size is the final archive size.
            long size = Files.size(zipPath);
            if (size > MAX_ZIP_SIZE_BYTES) {
                Path saved = saveLocalCopy(settings, zipPath, sessionIdValue);
                v2Loger.message(v2Message.newMessage("Архив весит " + formatMb(size) + " МБ и сохранен локально: " + saved));
                return;
            }

            // Success needs both HTTP 200 and a JSON body with ok set to true; anything else leads
            // to a local copy plus an alarm.
            UploadResult result = uploadZip(settings, sessionIdValue, uploadContextValue, zipPath, movingsDetected);
            if (result.success) {
                v2Loger.message(v2Message.newMessage("Ответ сервера на выгрузку host-логов YaPlay: " + result.response));
            } else {
                Path saved = saveLocalCopy(settings, zipPath, sessionIdValue);
                v2Loger.message(v2Message.newAlarm("Выгрузка host-логов YaPlay не выполнена: HTTP " +
                        result.httpCode + ", response=" + result.response + ", архив сохранен локально: " + saved, null));
            }
        } catch (Exception e) {
            try {
                // A copy is attempted only if the temp ZIP exists as a regular file; if the
                // failure came before createTempFile, zipPath is still null and only the alarm is
                // logged.
                Path saved = zipPath != null && Files.isRegularFile(zipPath) ? saveLocalCopy(settings, zipPath, sessionIdValue) : null;
                String suffix = saved == null ? "" : ", архив сохранен локально: " + saved;
                v2Loger.message(v2Message.newAlarm("Выгрузка host-логов YaPlay упала" + suffix, e));
            } catch (Exception saveException) {
                v2Loger.message(v2Message.newAlarm("Выгрузка host-логов YaPlay упала, локально сохранить архив не удалось", saveException));
            }
        } finally {
            // Safe to delete after a local copy, because saveLocalCopy copies the archive rather
            // than moving it.
            if (zipPath != null) {
                try {
                    Files.deleteIfExists(zipPath);
                } catch (Exception e) {
                    v2Loger.message(v2Message.newError("не удалось удалить временный host-zip: " + zipPath, e));
                }
            }
        }
    }

    /**
     * Sources are added in a fixed order: the profile host.log, three config files, *.log files
     * from a ProgramData subfolder, then from a Program Files folder, then the optional cloud log,
     * then the frontend logs. A missing or unreadable source only adds a line to skippedSources;
     * exceptions from opening or closing the ZIP stream itself propagate to the caller.
     */
    private static void createZip(v2Settings settings, Path zipPath, List<String> skippedSources, Path steamCloudLog) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            String programData = System.getenv("ProgramData");
            String adminUser = settings == null ? "" : trim(settings.adminUser);
            // Strip a domain prefix ("DOMAIN\\user") to get the profile folder name
            String normalizedUser = adminUser.replace('/', '\\');
            int slash = normalizedUser.lastIndexOf('\\');
            // Example: "DOMAIN/admin" becomes "DOMAIN\admin" and then "admin"; a plain "admin"
            // stays as it is.
            String profileUser = slash >= 0 ? normalizedUser.substring(slash + 1).trim() : normalizedUser;
            if (profileUser.isEmpty()) {
                skippedSources.add("файл YaPlayLauncher/host.log (settings.adminUser не указан)");
            } else {
                // The profile folder is assumed to be C:\Users\<name>; the actual profile location
                // is not looked up.
                Path hostLog = Paths.get("C:\\Users", profileUser, "AppData", "Local", "YaPlayLauncher", "host.log");
                v2Loger.message(v2Message.newMessage("host-логи YaPlay: ищем host.log: " + hostLog));
                addFile(zip, hostLog, "YaPlayLauncher/host.log", settings, skippedSources);
            }
            String yaPlayHostPath = settings == null ? "" : trim(settings.yaPlayHostPath);
            Path apolloConfigDir = null;
            if (yaPlayHostPath.isEmpty()) {
                skippedSources.add("папка Apollo/config (settings.yaPlayHostPath не указан)");
            } else {
                try {
                    // getParent turns the executable path into its folder; a bare file name has no
                    // parent and is recorded as skipped below.
                    Path yaPlayHostDir = Paths.get(yaPlayHostPath).getParent();
                    if (yaPlayHostDir == null) {
                        skippedSources.add("папка Apollo/config (не удалось определить папку YaPlayHost.exe)");
                    } else {
                        // Example: "D:\Host\app.exe" gives "D:\Host\Apollo\config" after
                        // absolutizing and normalizing.
                        apolloConfigDir = yaPlayHostDir.resolve("Apollo").resolve("config").toAbsolutePath().normalize();
                        v2Loger.message(v2Message.newMessage("host-логи YaPlay: ищем Apollo/config: " + apolloConfigDir));
                    }
                } catch (Exception e) {
                    skippedSources.add("папка Apollo/config от settings.yaPlayHostPath (" + e.getMessage() + ")");
                    v2Loger.message(v2Message.newError("host-логи YaPlay: не удалось определить папку Apollo/config от yaPlayHostPath", e));
                }
            }
            if (apolloConfigDir != null) {
                addFile(zip, apolloConfigDir.resolve("sunshine.conf"), "Apollo/config/sunshine.conf", settings, skippedSources);
                addFile(zip, apolloConfigDir.resolve("sunshine_state.json"), "Apollo/config/sunshine_state.json", settings, skippedSources);
                addFile(zip, apolloConfigDir.resolve("sunshine.log"), "Apollo/config/sunshine.log", settings, skippedSources);
            }
            // If ProgramData is unset, this source is left out without a skippedSources entry.
            if (!trim(programData).isEmpty()) {
                addLogFiles(zip, Paths.get(programData, "Netbird"), "Netbird", settings, skippedSources);
            }
            addLogFiles(zip, Paths.get("C:\\Program Files\\Apollo"), "Apollo", settings, skippedSources);
            if (steamCloudLog != null) {
                addFile(zip, steamCloudLog, "Steam/cloud_log.txt", settings, skippedSources);
            }
            System.out.flush();
            System.err.flush();
            // logs/latest is also where saveLocalCopy writes archives. Only *.log files are picked
            // up here, so earlier saved .zip copies are never packed again.
            // Without videoPath, the logs are looked for where saveLocalCopy puts its copies.
            String videoPath = trim(settings.videoPath).isEmpty() ? v2Utils.getRootPath(Main.class) + "\\video" : settings.videoPath;
            // Files from this folder appear in the archive under BBB_frontend/.
            addLogFiles(zip, Paths.get(videoPath, "logs", "latest"), "BBB_frontend", settings, skippedSources);
        }
    }

    /**
     * A missing folder returns silently, without a skipped entry. An exception while listing the
     * folder triggers one fallback copy of the whole folder, and the folder is recorded as skipped
     * only if that fallback packs no files.
     */
    private static void addLogFiles(ZipOutputStream zip, Path dir, String entryDir, v2Settings settings, List<String> skippedSources) throws Exception {
        try {
            if (!Files.isDirectory(dir)) {
                return;
            }
            // The glob is not recursive, so .log files in subfolders are not included.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.log")) {
                for (Path path : stream) {
                    addFile(zip, path, entryDir + "/" + path.getFileName(), settings, skippedSources);
                }
            }
        } catch (Exception e) {
            int copied = addLogFilesViaRunasCopy(zip, dir, entryDir, settings, e);
            if (copied == 0) {
                skippedSources.add("папка " + dir + " (" + e.getMessage() + ")");
                v2Loger.message(v2Message.newError("host-логи YaPlay: нет доступа к папке " + dir + ", пропускаем", e));
            }
        }
    }

    /**
     * A file that is missing or not a regular file goes straight to the runas fallback; if that
     * also fails, only a message is logged and nothing is added to skippedSources. An unreadable
     * file throws into the catch below, which tries the same fallback and records the source as
     * skipped if the fallback fails.
     */
    private static void addFile(ZipOutputStream zip, Path source, String entryName, v2Settings settings, List<String> skippedSources) throws Exception {
        boolean entryOpened = false;
        try {
            if (!Files.exists(source)) {
                IOException notVisible = new IOException("файл не виден текущему пользователю");
                // Files.exists can report false when permissions hide the file, so the admin copy
                // is tried before giving up.
                if (addFileViaRunasCopy(zip, source, entryName, settings, notVisible)) {
                    return;
                }
                v2Loger.message(v2Message.newMessage("host-логи YaPlay: файл не найден даже через службу или fallback runas, пропускаем: " + source));
                return;
            }
            if (!Files.isRegularFile(source)) {
                IOException notRegular = new IOException("путь не виден как обычный файл текущему пользователю");
                if (addFileViaRunasCopy(zip, source, entryName, settings, notRegular)) {
                    return;
                }
                v2Loger.message(v2Message.newMessage("host-логи YaPlay: путь не является файлом даже через службу или fallback runas, пропускаем: " + source));
                return;
            }
            if (!Files.isReadable(source)) {
                throw new IOException("файл недоступен для чтения");
            }
            // Backslashes become forward slashes because ZIP entry names use '/' as the separator.
            ZipEntry entry = new ZipEntry(entryName.replace('\\', '/'));
            entry.setTime(Files.getLastModifiedTime(source).toMillis());
            zip.putNextEntry(entry);
            // From here until closeEntry, a failure leaves a partly written entry in the archive.
            entryOpened = true;
            Files.copy(source, zip);
            zip.closeEntry();
            entryOpened = false;
            v2Loger.message(v2Message.newMessage("host-логи YaPlay: файл добавлен в ZIP: " + source + " -> " + entryName));
        } catch (Exception e) {
            // Closing the entry finishes the partial entry so that later sources can open new
            // entries in the same stream.
            if (entryOpened) {
                try {
                    zip.closeEntry();
                } catch (Exception closeException) {
                    v2Loger.message(v2Message.newError("host-логи YaPlay: не удалось закрыть ZIP-entry " + entryName, closeException));
                }
            }
            // A partially written entry cannot be retried; otherwise try copying as the admin user
            if (!entryOpened && addFileViaRunasCopy(zip, source, entryName, settings, e)) {
                return;
            }
            skippedSources.add("файл " + source + " (" + e.getMessage() + ")");
            v2Loger.message(v2Message.newError("host-логи YaPlay: нет доступа к файлу " + source + ", пропускаем", e));
        }
    }

    /**
     * Copies sourceDir\*.log as the admin user into a fresh temp folder, waits up to 10 s for a
     * .log file to appear, then packs and deletes each copy. On an exception partway through, it
     * returns the count packed so far, so the caller does not mark the folder skipped. The temp
     * folder is removed in finally.
     */
    private static int addLogFilesViaRunasCopy(ZipOutputStream zip, Path sourceDir, String entryDir, v2Settings settings, Exception originalException) {
        Path tempDir = null;
        int added = 0;
        try {
            tempDir = createReadableTempDirectory("yaplay-host-logs-");
            // The trailing backslash makes copy treat the target as a folder, so the file names
            // are kept; for example, "C:\Program Files\Apollo" becomes the source pattern
            // "C:\Program Files\Apollo\*.log".
            copyWithRunas(sourceDir.toString() + "\\*.log", tempDir.toString() + "\\", settings);
            // Returns without an error on timeout; an empty temp folder then yields 0 added files.
            waitForCopiedFiles(tempDir, 10_000L);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(tempDir, "*.log")) {
                for (Path tempFile : stream) {
                    addTempFileToZip(zip, tempFile, entryDir + "/" + tempFile.getFileName());
                    added++;
                    Files.deleteIfExists(tempFile);
                }
            }
            if (added > 0) {
                v2Loger.message(v2Message.newMessage("host-логи YaPlay: файлы из " + sourceDir + " добавлены через службу или fallback runas, файлов: " + added));
            }
            return added;
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("host-логи YaPlay: служба и fallback runas не помогли прочитать папку " + sourceDir + ", исходная ошибка: " + originalException.getMessage(), e));
            return added;
        } finally {
            cleanTempDirectory(tempDir);
        }
    }

    /**
     * Returns true only when the whole entry was written. originalException is used only in the
     * log message, and the temp file and folder are removed in finally even after a failure.
     */
    private static boolean addFileViaRunasCopy(ZipOutputStream zip, Path source, String entryName, v2Settings settings, Exception originalException) {
        Path tempDir = null;
        Path tempFile = null;
        try {
            tempDir = createReadableTempDirectory("yaplay-host-log-");
            // The temp copy keeps the source file name; a path with no file name throws here and
            // makes the method return false.
            tempFile = tempDir.resolve(source.getFileName().toString());
            copyWithRunas(source.toString(), tempFile.toString(), settings);
            waitForReadableFile(tempFile, 10_000L);
            addTempFileToZip(zip, tempFile, entryName);
            Files.deleteIfExists(tempFile);
            v2Loger.message(v2Message.newMessage("host-логи YaPlay: файл " + source + " добавлен через службу или fallback runas"));
            return true;
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("host-логи YaPlay: служба и fallback runas не помогли прочитать файл " + source + ", исходная ошибка: " + originalException.getMessage(), e));
            return false;
        } finally {
            cleanTempFile(tempFile);
            cleanTempDirectory(tempDir);
        }
    }

    /**
     * Unlike addFile, this method closes the entry in finally and passes any failure up to the
     * caller's catch block.
     */
    private static void addTempFileToZip(ZipOutputStream zip, Path source, String entryName) throws Exception {
        ZipEntry entry = new ZipEntry(entryName.replace('\\', '/'));
        entry.setTime(Files.getLastModifiedTime(source).toMillis());
        zip.putNextEntry(entry);
        try {
            Files.copy(source, zip);
        } finally {
            zip.closeEntry();
        }
    }

    // Copies files as the configured admin user through runas and cmd's copy
    private static void copyWithRunas(String source, String target, v2Settings settings) throws Exception {
        // The admin user is passed with any domain prefix intact, unlike the profile name built
        // from it in createZip.
        String adminUser = settings == null ? "" : trim(settings.adminUser);
        if (adminUser.isEmpty()) {
            throw new IllegalStateException("не указан пользователь-админ");
        }
        if (!Files.isRegularFile(Paths.get(RUNAS_PATH))) {
            throw new IllegalStateException("runas.exe не найден: " + RUNAS_PATH);
        }
        // Both paths are quoted so that spaces work. /d skips cmd's AutoRun commands, /c runs the
        // command and exits, /Y overwrites without a prompt, and >NUL discards copy's output.
        String command = "cmd.exe /d /c copy /Y \"" + source + "\" \"" + target + "\" >NUL";
        // runas returns once the command has started, so the copy's own end is waited for (its exit
        // file), and the files are read only when they are whole.
        int exitCode = v2Utils.executeRunasCommandWithExitCodeFile(RUNAS_PATH, adminUser, command, 120_000L, 200L);
        // A nonzero exit becomes an IOException, so callers handle it the same way as any other
        // fallback failure.
        if (exitCode != 0) {
            throw new IOException("copy завершился с кодом " + exitCode);
        }
    }

    // Prefers %PUBLIC% so that the admin user can write into the directory
    private static Path createReadableTempDirectory(String prefix) throws Exception {
        // If PUBLIC is unset or is not a folder, the default temp folder is used instead.
        String publicPath = System.getenv("PUBLIC");
        File publicDir = publicPath == null ? null : new File(publicPath);
        if (publicDir != null && publicDir.isDirectory()) {
            return Files.createTempDirectory(publicDir.toPath(), prefix);
        }
        return Files.createTempDirectory(prefix);
    }

    /**
     * Polls every 200 ms, so a 10 s timeout gives about 50 checks, and throws an IOException when
     * the deadline passes.
     */
    private static void waitForReadableFile(Path path, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (Files.isRegularFile(path) && Files.isReadable(path) && Files.size(path) >= 0) {
                return;
            }
            Thread.sleep(200);
        }
        throw new IOException("файл не скопирован или недоступен: " + path);
    }

    /**
     * Returns as soon as one regular .log file is present and returns silently on timeout; a
     * failure to list the folder propagates.
     */
    private static void waitForCopiedFiles(Path dir, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.log")) {
                for (Path path : stream) {
                    if (Files.isRegularFile(path)) {
                        return;
                    }
                }
            }
            Thread.sleep(200);
        }
    }

    /**
     * Deletion errors are only logged, so this can be called from finally blocks without throwing.
     */
    private static void cleanTempFile(Path tempFile) {
        if (tempFile == null) {
            return;
        }
        try {
            Files.deleteIfExists(tempFile);
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("host-логи YaPlay: не удалось удалить временный файл " + tempFile, e));
        }
    }

    /**
     * Deletes only the folder's direct children and then the folder; any failure, such as a
     * non-empty subfolder, is logged and not thrown.
     */
    private static void cleanTempDirectory(Path tempDir) {
        if (tempDir == null) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(tempDir)) {
            for (Path path : stream) {
                Files.deleteIfExists(path);
            }
            Files.deleteIfExists(tempDir);
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("host-логи YaPlay: не удалось очистить временную папку " + tempDir, e));
        }
    }

    /**
     * The boundary comes from the current time in milliseconds. Text fields are written in
     * insertion order (LinkedHashMap), followed by the "logs" file part and the closing boundary.
     */
    private static UploadResult uploadZip(v2Settings settings, String sessionIdValue, String uploadContextValue, Path zipPath, boolean movingsDetected) throws Exception {
        String boundary = "----YaPlayHostLogs" + System.currentTimeMillis();
        URL url = new URI(UPLOAD_URL).toURL();
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        con.setRequestProperty("Accept", "application/json");
        con.setConnectTimeout(HTTP_TIMEOUT_MS);
        con.setReadTimeout(HTTP_TIMEOUT_MS);
        con.setDoOutput(true);

        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("pc_guid", trim(settings.pcGuid));
        fields.put("session_id", sessionIdValue);
        fields.put("machine_name", trim(settings.mtsName));
        fields.put("upload_context", uploadContextValue);
        fields.put("session_uuid", trim(settings.sessionUUID));
        // Sent as the literal text "yes" or "no".
        fields.put("movings", movingsDetected ? "yes" : "no");

        try (DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                writeField(out, boundary, entry.getKey(), entry.getValue());
            }
            writeFile(out, boundary, "logs", zipPath);
            // The trailing "--" after the boundary marks the end of the multipart body.
            out.writeBytes("--" + boundary + "--\r\n");
        }

        // The whole body has already been written by this point; this call reads the status line
        // of the response.
        int code = con.getResponseCode();
        String response = readResponse(con, code);
        con.disconnect();
        return new UploadResult(code, response, code == 200 && isOkResponse(response));
    }

    /**
     * writeBytes keeps only the low byte of each char, which works for the ASCII header text. The
     * value is encoded as UTF-8 bytes, so the Cyrillic context text reaches the server intact.
     */
    private static void writeField(DataOutputStream out, String boundary, String name, String value) throws Exception {
        out.writeBytes("--" + boundary + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write(trim(value).getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    private static void writeFile(DataOutputStream out, String boundary, String name, Path file) throws Exception {
        out.writeBytes("--" + boundary + "\r\n");
        // The filename sent is the temp file's name, not the name used for local copies.
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getFileName() + "\"\r\n");
        out.writeBytes("Content-Type: application/zip\r\n\r\n");
        // The file is streamed in 8 KB chunks, so the archive is never held whole in memory.
        try (FileInputStream input = new FileInputStream(file.toFile())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        out.writeBytes("\r\n");
    }

    /**
     * Status codes of 400 and above are read from the error stream. Lines are trimmed and joined
     * without separators, so a JSON body spread over several lines still parses. Any failure,
     * including a null error stream, returns "".
     */
    private static String readResponse(HttpURLConnection con, int code) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(code >= 400 ? con.getErrorStream() : con.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line.trim());
            }
            return response.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Example: {"ok":true} gives true; {"ok":"true"} gives false because the value is a string; an
     * array, an empty string or invalid JSON also gives false.
     */
    private static boolean isOkResponse(String response) {
        try {
            Object parsed = new JSONParser().parse(response);
            if (!(parsed instanceof JSONObject json)) {
                return false;
            }
            Object ok = json.get("ok");
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Archives are saved to the same logs/latest folder that createZip reads frontend logs from,
     * and the folder is created if it is missing. A second save with the same name in the same
     * second overwrites the first.
     */
    private static Path saveLocalCopy(v2Settings settings, Path zipPath, String sessionIdValue) throws Exception {
        String videoPath = settings == null ? "" : trim(settings.videoPath);
        if (videoPath.isEmpty()) {
            videoPath = v2Utils.getRootPath(Main.class) + "\\video";
        }
        Path latestDir = Paths.get(videoPath, "logs", "latest").toAbsolutePath().normalize();
        Files.createDirectories(latestDir);
        Path target = latestDir.resolve(fileName(sessionIdValue)).normalize();
        Files.copy(zipPath, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    private static String fileName(String sessionIdValue) {
        // Uses local time with one-second resolution.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Example: "ab_12-cd/ef-99" becomes "ab12-cdef-99", which is cut to "ab12-cde", giving the
        // name "yaplay-host-logs_<time>_sab12-cde.zip".
        String safeSession = trim(sessionIdValue).replaceAll("[^A-Za-z0-9-]", "");
        if (safeSession.length() > 8) {
            safeSession = safeSession.substring(0, 8);
        }
        if (safeSession.isEmpty()) {
            safeSession = "unknown";
        }
        return "yaplay-host-logs_" + time + "_s" + safeSession + ".zip";
    }

    /**
     * Divides by 1,048,576, and US symbols force a dot as the decimal separator; for example,
     * 25,165,824 bytes gives "24.00".
     */
    private static String formatMb(long bytes) {
        DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(bytes / 1024.0 / 1024.0);
    }

    /**
     * Maps null to "", so callers can compare and join strings without null checks.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Immutable result of one upload; response is never null, and success already combines the
     * HTTP code check with the JSON ok flag.
     */
    private static class UploadResult {
        private final int httpCode;
        private final String response;
        private final boolean success;

        private UploadResult(int httpCode, String response, boolean success) {
            this.httpCode = httpCode;
            this.response = response == null ? "" : response;
            this.success = success;
        }
    }
}
