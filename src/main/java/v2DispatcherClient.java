import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Client of the YaEyeDispatcher Windows service, which runs commands as the admin user. The
 * service is installed and removed by Install_YaEyeDispatcher.bat / Uninstall_YaEyeDispatcher.bat
 * beside the bot. A command goes to the service over the named pipe \\.\pipe\YaEyeDispatcher as
 * one JSON line {"command","workDir","visible","wait","timeoutMs"}; the service answers with one
 * JSON line {"ok","completed","exitCode","error"} and closes the pipe.
 */
public class v2DispatcherClient {
    private static final String SERVICE_NAME = "YaEyeDispatcher";
    private static final String PIPE_PATH = "\\\\.\\pipe\\YaEyeDispatcher";
    private static final String SC_PATH = "C:\\Windows\\System32\\sc.exe";
    private static final String POWERSHELL_PATH = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
    // the answer may come this long after the command's own timeout: the service needs time to
    // stop the command and write its answer
    private static final long ANSWER_GRACE_MS = 15_000L;
    // "STATE              : 4  RUNNING" (the field name is translated on localised Windows, the
    // number and the state name are not; the state name keeps "TYPE : 10  WIN32_OWN_PROCESS",
    // which comes first, from matching)
    private static final Pattern STATE_LINE = Pattern.compile(
            ":\\s*(\\d+)\\s+(?:STOPPED|START_PENDING|STOP_PENDING|RUNNING|CONTINUE_PENDING|PAUSE_PENDING|PAUSED)\\b");

    public enum ServiceState {NOT_INSTALLED, STOPPED, START_PENDING, STOP_PENDING, RUNNING, UNKNOWN}

    public static class DispatcherUnavailableException extends IOException {
        public DispatcherUnavailableException(String message) { super(message); }
    }

    public static class Result {
        public boolean ok;
        public boolean completed;
        public int exitCode;
        public String error = "";

        public void requireSuccessfulCompletion() throws IOException {
            if (!completed) throw new IOException("команда не завершилась: " + error);
            if (!ok || exitCode != 0) throw new IOException("команда завершилась с кодом " + exitCode + ": " + error);
        }
    }

    /**
     * The service's state from "sc query". Never throws: a missing sc.exe, a failed query
     * (1060: no such service) or an unreadable answer count as not installed.
     */
    public static ServiceState queryServiceState() {
        try {
            ProcessBuilder pb = new ProcessBuilder(SC_PATH, "query", SERVICE_NAME);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            String output = readAll(process);
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return ServiceState.NOT_INSTALLED;
            }
            if (process.exitValue() != 0) return ServiceState.NOT_INSTALLED;
            Matcher matcher = STATE_LINE.matcher(output);
            if (!matcher.find()) return ServiceState.UNKNOWN;
            switch (Integer.parseInt(matcher.group(1))) {
                case 1: return ServiceState.STOPPED;
                case 2: return ServiceState.START_PENDING;
                case 3: return ServiceState.STOP_PENDING;
                case 4: return ServiceState.RUNNING;
                // continue pending, pause pending, paused
                default: return ServiceState.UNKNOWN;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ServiceState.NOT_INSTALLED;
        } catch (Exception e) {
            return ServiceState.NOT_INSTALLED;
        }
    }

    public static boolean isInstalled(ServiceState state) {
        return state != ServiceState.NOT_INSTALLED;
    }

    /**
     * Runs Install_YaEyeDispatcher.bat beside the bot, elevated (UAC prompt), with the admin user
     * as its argument; the bat asks for that user's password in its console, installs the service
     * under it and starts it. Returns once the service is running.
     */
    public static void install(String adminUser) throws IOException, InterruptedException {
        File rootDir = new File(v2Utils.getRootPath(Main.class));
        File installBat = new File(rootDir, "Install_YaEyeDispatcher.bat");
        if (!installBat.isFile()) {
            throw new FileNotFoundException("Install_YaEyeDispatcher.bat не найден: " + installBat);
        }
        // Start-Process -Verb RunAs raises the UAC prompt; -Wait -PassThru hands back the bat's
        // exit code. The script goes as -EncodedCommand, so no quoting of paths and user names
        // is needed on the command line.
        String script = "$ErrorActionPreference = 'Stop'; $p = Start-Process -FilePath " + psQuote(installBat.getAbsolutePath())
                + " -ArgumentList " + psQuote(v2Utils.quoteWindowsArgument(adminUser))
                + " -WorkingDirectory " + psQuote(rootDir.getAbsolutePath())
                + " -Verb RunAs -Wait -PassThru; exit $p.ExitCode";
        ProcessBuilder pb = new ProcessBuilder(POWERSHELL_PATH, "-NoProfile", "-NonInteractive", "-EncodedCommand",
                Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE)));
        pb.directory(rootDir);
        pb.redirectErrorStream(true);
        v2Loger.message(v2Message.newMessage("Установка службы " + SERVICE_NAME + " под пользователем " + adminUser));
        Process process = pb.start();
        String output = readAll(process).trim();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("установка службы завершилась с кодом " + exitCode + (output.isEmpty() ? "" : ": " + output));
        }
        // the bat starts the service; it counts as installed only once it runs
        long deadline = System.currentTimeMillis() + 30_000L;
        while (queryServiceState() != ServiceState.RUNNING) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("служба " + SERVICE_NAME + " не запущена после установки");
            }
            Thread.sleep(500);
        }
        v2Loger.message(v2Message.newMessage("Служба " + SERVICE_NAME + " установлена и запущена"));
    }

    /**
     * Has the service run the command line (through cmd /c) as the admin user, in workDir (null:
     * the service's own folder), in a visible window or hidden, waiting for its end at most
     * timeoutMs or not waiting. DispatcherUnavailableException: the service's pipe can't be
     * opened, nothing was sent. Any fault after the request was sent is a plain IOException.
     */
    public static Result execute(String command, File workDir, boolean visible, boolean wait, long timeoutMs)
            throws IOException, InterruptedException {
        JSONObject request = new JSONObject();
        request.put("command", command);
        request.put("workDir", workDir == null ? "" : workDir.getAbsolutePath());
        request.put("visible", visible);
        request.put("wait", wait);
        request.put("timeoutMs", timeoutMs);

        AsynchronousFileChannel pipe;
        try {
            pipe = AsynchronousFileChannel.open(Paths.get(PIPE_PATH), StandardOpenOption.READ, StandardOpenOption.WRITE);
        } catch (Exception e) {
            throw new DispatcherUnavailableException("канал " + PIPE_PATH + " не открылся: " + e);
        }
        try (pipe) {
            ByteBuffer out = ByteBuffer.wrap((request.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
            while (out.hasRemaining()) {
                await(pipe.write(out, 0), 10_000L);
            }
            String answer = readLine(pipe, (wait ? timeoutMs : 0) + ANSWER_GRACE_MS);
            JSONObject json;
            try {
                json = (JSONObject) new JSONParser().parse(answer);
            } catch (Exception e) {
                throw new IOException("служба " + SERVICE_NAME + " дала непонятный ответ: " + answer, e);
            }
            Result result = new Result();
            result.ok = Boolean.TRUE.equals(json.get("ok"));
            result.completed = Boolean.TRUE.equals(json.get("completed"));
            result.exitCode = json.get("exitCode") instanceof Number ? ((Number) json.get("exitCode")).intValue() : -1;
            result.error = json.get("error") == null ? "" : json.get("error").toString();
            return result;
        }
    }

    // reads up to the first line end; a pipe has no position, so 0 is passed each time
    private static String readLine(AsynchronousFileChannel pipe, long timeoutMs) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        while (true) {
            buffer.clear();
            int n = await(pipe.read(buffer, 0), Math.max(1, deadline - System.currentTimeMillis()));
            if (n < 0) break;
            for (int i = 0; i < n; i++) {
                byte b = buffer.get(i);
                if (b == '\n') return line.toString(StandardCharsets.UTF_8).trim();
                line.write(b);
            }
        }
        if (line.size() == 0) throw new IOException("служба " + SERVICE_NAME + " закрыла канал без ответа");
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    private static int await(Future<Integer> future, long timeoutMs) throws IOException, InterruptedException {
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new IOException("служба " + SERVICE_NAME + " не ответила за " + timeoutMs + " мс");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("обмен со службой " + SERVICE_NAME + " не удался: " + cause, cause);
        }
    }

    private static String psQuote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    // sc and PowerShell write in the console's OEM code page
    private static String readAll(Process process) throws IOException {
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("CP866")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) output.append(line).append(System.lineSeparator());
            }
        }
        return output.toString();
    }
}
