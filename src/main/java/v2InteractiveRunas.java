/*
 * Reads a UTF-8 properties request named by the --request= argument and runs the given runas
 * executable as the named user, with /savecred and the given command. The console user types the
 * password, and the child's output is echoed and also captured. Once resultPath has been read, the
 * finally block writes exitCode, output and error to that properties file, whether or not the
 * launch succeeded. On a nonzero code with pauseOnError, the window waits for Enter before the
 * process exits with runas's code, or 255 if launching failed.
 */
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class v2InteractiveRunas {

    public static void main(String[] args) {
        Path requestPath = null;

        // Each matching argument overwrites the previous one, so the last --request= wins.
        for (String arg : args) {
            if (arg.startsWith("--request=")) {
                requestPath = Paths.get(arg.substring("--request=".length())).toAbsolutePath().normalize();
            }
        }

        if (requestPath == null) {
            System.err.println("Не указан файл параметров интерактивного запуска runas.");
            System.exit(255);
        }

        // Stays 255 when anything throws before waitFor, so a failed launch reports 255 both in
        // the result file and as this process's exit code.
        int exitCode = 255;
        // Defaults to true so that a failure before the request is read still leaves the window
        // open.
        boolean pauseOnError = true;
        Path resultPath = null;
        String output = "";
        String error = "";

        try {
            Properties request = new Properties();
            try (Reader reader = Files.newBufferedReader(requestPath, StandardCharsets.UTF_8)) {
                request.load(reader);
            }

            String runasPath = request.getProperty("runasPath", "");
            String adminUser = request.getProperty("adminUser", "");
            String adminCommand = request.getProperty("adminCommand", "");
            String workingDir = request.getProperty("workingDir", "");
            // Read before the launch so the finally block can still report a failure of pb.start;
            // an empty value resolves to the current directory.
            resultPath = Paths.get(request.getProperty("resultPath", "")).toAbsolutePath().normalize();
            pauseOnError = Boolean.parseBoolean(request.getProperty("pauseOnError", "true"));

            System.out.println("Первый запуск YaPlayHost от имени администратора " + adminUser + ".");
            System.out.println("Введите пароль администратора и нажмите Enter.");
            System.out.println("Во время ввода пароль и символы на экране не отображаются.");
            System.out.println();

            ProcessBuilder pb = new ProcessBuilder(runasPath, "/user:" + adminUser, "/savecred", adminCommand);
            if (!workingDir.isBlank()) {
                File directory = new File(workingDir);
                // A working directory that does not exist or is not a directory is silently
                // ignored, and the child inherits the current one.
                if (directory.isDirectory()) {
                    pb.directory(directory);
                }
            }

            // Merging stderr into stdout lets one read loop drain everything without the child
            // blocking on an unread pipe.
            pb.redirectErrorStream(true);
            // Inherited stdin lets runas prompt for and read the password directly from this
            // console, so the password never passes through this code.
            pb.redirectInput(ProcessBuilder.Redirect.INHERIT);

            Process process = pb.start();
            StringBuilder captured = new StringBuilder();

            // Console tools write in the platform's native code page, so output is decoded with
            // native.encoding, falling back to the JVM default charset.
            Charset nativeCharset = Charset.forName(System.getProperty("native.encoding",
                    Charset.defaultCharset().name()));
            try (Reader reader = new InputStreamReader(process.getInputStream(), nativeCharset)) {
                char[] buffer = new char[1024];
                int read;
                // Reading ends at end of stream when the child closes its output, and only then
                // does waitFor collect the exit code.
                while ((read = reader.read(buffer)) != -1) {
                    System.out.print(new String(buffer, 0, read));
                    System.out.flush();
                    captured.append(buffer, 0, read);
                }
            }

            exitCode = process.waitFor();
            output = captured.toString();
        } catch (Exception e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
            System.err.println();
            System.err.println("Не удалось выполнить интерактивный запуск: " + error);
        } finally {
            if (resultPath != null) {
                try {
                    Properties result = new Properties();
                    result.setProperty("exitCode", Integer.toString(exitCode));
                    result.setProperty("output", output);
                    result.setProperty("error", error);
                    // Properties.store escapes newlines and non-Latin characters, so multi-line
                    // output survives as one value; the null comment writes no comment line.
                    try (Writer writer = Files.newBufferedWriter(resultPath, StandardCharsets.UTF_8)) {
                        result.store(writer, null);
                    }
                } catch (Exception e) {
                    System.err.println("Не удалось записать результат интерактивного запуска: " + e.getMessage());
                }
            }
        }

        if (exitCode != 0 && pauseOnError) {
            System.err.println();
            System.err.println("Запуск не выполнен, код runas: " + exitCode + ".");
            System.err.println("Диагностика будет записана в err.log.");
            System.err.println("Нажмите Enter, чтобы закрыть окно.");
            try {
                // Blocks until the user presses Enter, or input ends, so the message stays
                // visible.
                System.in.read();
            } catch (Exception ignored) {
            }
        }

        System.exit(exitCode);
    }

}
