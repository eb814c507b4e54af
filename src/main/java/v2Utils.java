/*
 * Static helpers for a Windows host: launching processes, scripts and PowerShell, running
 * administrative commands, restarting the machine, cleaning old files and folders, downloading
 * with retries and unpacking archives. Most process launches end in executeProcess, which merges
 * stderr into stdout, logs each line decoded as charset 866 and throws RuntimeException on a
 * nonzero exit. Each administrative method first asks v2DispatcherClient to run the command and
 * falls back to runas /savecred only when that client throws DispatcherUnavailableException. The
 * fallback writes a temporary VBS script that runs the command in a hidden window and reports back
 * through its exit code or a small text file that Java polls. Folder checks return lists of
 * v2Message instead of throwing, while the other helpers log through v2Loger as they go.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class v2Utils {

    /**
     * Absolute paths, so the script host and the command shell are not looked up through PATH when
     * building the runas and start command lines.
     */
    private static final String WSCRIPT_PATH = "C:\\Windows\\System32\\wscript.exe";
    private static final String CMD_PATH = "C:\\Windows\\System32\\cmd.exe";

    public static void restartPC() throws IOException, InterruptedException {
        restartPC(null);
    }

    /**
     * Lets the service in Main.app prepare first, since the shutdown below has no delay; /r
     * restarts, /f forces running applications closed and -t 0 starts at once. A null session id
     * is passed on unchanged, as the no-argument overload does.
     */
    public static void restartPC(String siteSessionId) throws IOException, InterruptedException {
        if (Main.app != null && Main.app.yaPlayService != null) {
            Main.app.yaPlayService.prepareForReboot(siteSessionId);
        }
        List<String> command = new ArrayList<>();
        command.add("shutdown");
        command.add("-t");
        command.add("0");
        command.add("-r");
        command.add("-f");
        executeCommand(command);
    }

    /**
     * taskkill /IM matches by image name, such as "notepad.exe", and /F forces termination; a
     * nonzero taskkill exit reaches the caller as the RuntimeException thrown by executeProcess.
     */
    public static void killProc(String proc) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("taskkill");
        command.add("/IM");
        command.add(proc);
        command.add("/F");
        executeCommand(command);
    }

    /**
     * Compares only the file-name part of each process's command, ignoring case, so "notepad.exe"
     * matches "C:\Windows\notepad.exe"; processes whose command cannot be read yield "" and are
     * skipped. Returns the first match in stream order, or "" for a blank name, no match or any
     * failure, which is logged.
     */
    public static String findProcessExecutablePath(String processName) {
        if (processName == null || processName.isBlank())
            return "";
        try (Stream<ProcessHandle> processes = ProcessHandle.allProcesses()) {
            return processes
                    .map(p -> p.info().command().orElse(""))
                    .filter(p -> !p.isBlank())
                    .filter(p -> new File(p).getName().equalsIgnoreCase(processName))
                    .findFirst()
                    .orElse("");
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("не удалось определить путь процесса " + processName, e));
            return "";
        }
    }

    /**
     * Inside a jar the code source is the jar file, so its folder is returned; otherwise it is a
     * classes folder, and two levels up is returned, e.g. ".../app/target/classes" gives
     * ".../app". Any failure, including a missing parent, falls back to the working directory.
     */
    public static String getRootPath(Class aclass) {
        try {
            Path path = Paths.get(aclass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (path.toString().endsWith(".jar"))
                return path.getParent().toString();
            else
                return path.getParent().getParent().toString();
        } catch (Exception ex) {
            return System.getProperty("user.dir");
        }
    }

    /**
     * The destination name is built by plain string concatenation, so destinationDirectory has to
     * end with a separator, e.g. "C:\out\" with "a.txt" gives "C:\out\a.txt". A file of the same
     * name is overwritten.
     */
    public static void copyFileToDir(String sourceFileName, String destinationDirectory) throws Exception {
        File sourceFile = new File(sourceFileName);
        File destinationFile = new File(destinationDirectory + sourceFile.getName());
        File destinationFolder = new File(destinationDirectory);

        if (!destinationFolder.exists()) {
            if (!destinationFolder.mkdirs()) {
                throw new Exception("не удалось создать " + destinationDirectory);
            }
        }

        Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        v2Loger.message(v2Message.newMessage(sourceFileName + " скопирован в " + destinationDirectory));
    }

    /**
     * Replaces the whole file content with the given text, creating the file if it is absent;
     * FileWriter uses the platform default charset.
     */
    public static void initFile(String fileName, String initial) throws IOException {
        v2Loger.message(v2Message.newMessage("Сбрасываем флаг в " + fileName + " на " + initial));
        FileWriter fileWriter = new FileWriter(fileName);
        fileWriter.write(initial);
        fileWriter.close();
    }

    /**
     * Walks the whole tree under outPath. The mask is tested with endsWith against the lower-cased
     * full path, so it must be given in lower case, e.g. ".log". With daysLife 7, only files last
     * modified more than 7×24 hours ago are removed. Errors on a single file are logged and
     * skipped; the method never throws IOException.
     */
    public static void deleteOldFiles(String outPath, String mask, int daysLife) {
        Path startPath = Paths.get(outPath);
        Instant cutoffDate = Instant.now().minus(daysLife, ChronoUnit.DAYS);

        try (Stream<Path> stream = Files.walk(startPath)) {
            stream
                    .filter(file -> Files.isRegularFile(file) && file.toString().toLowerCase().endsWith(mask))
                    .filter(path -> {
                        try {
                            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                            return attrs.lastModifiedTime().toInstant().isBefore(cutoffDate);
                        } catch (IOException e) {
                            v2Loger.message(v2Message.newError("не удалось прочитать атрибуты файла: " + path, e));
                            return false;
                        }
                    })
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            v2Loger.message(v2Message.newMessage("Удален старый файл: " + path));
                        } catch (IOException e) {
                            v2Loger.message(v2Message.newError("не получилось удалить файл: " + path, e));
                        }
                    });
        } catch (IOException e) {
            v2Loger.message(v2Message.newError("не удалось получить доступ к папке или сканировать: " + outPath, e));
        }
    }

    /**
     * Looks only at the immediate subfolders of outPath (depth 1, start folder excluded) and
     * removes each old one with its whole subtree. Age is judged by the subfolder's own
     * modification time, not by the files inside it.
     */
    public static void deleteOldFolders(String outPath, int daysLife) {
        Path startPath = Paths.get(outPath);
        Instant cutoffDate = Instant.now().minus(daysLife, ChronoUnit.DAYS);

        try (Stream<Path> stream = Files.walk(startPath, 1)) {
            stream
                    .filter(Files::isDirectory)
                    .filter(path -> !path.equals(startPath))
                    .filter(path -> {
                        try {
                            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                            return attrs.lastModifiedTime().toInstant().isBefore(cutoffDate);
                        } catch (IOException e) {
                            v2Loger.message(v2Message.newError("не удалось прочитать атрибуты папки: " + path, e));
                            return false;
                        }
                    })
                    .forEach(path -> {
                        try {
                            FileUtils.deleteDirectory(path.toFile());
                            v2Loger.message(v2Message.newMessage("Удалена старая папка: " + path));
                        } catch (IOException e) {
                            v2Loger.message(v2Message.newError("не получилось удалить папку: " + path, e));
                        }
                    });
        } catch (IOException e) {
            v2Loger.message(v2Message.newError("не удалось получить доступ к папке или сканировать: " + outPath, e));
        }
    }

    /**
     * -Force lets Compress-Archive overwrite an existing target archive.
     */
    public static void zipFolder(String source, String target) throws IOException, InterruptedException {
        // single quotes are doubled so the paths stay literal inside PowerShell '...' strings
        String psCommand = String.format(
                "Compress-Archive -Path '%s' -DestinationPath '%s' -Force",
                source.replace("'", "''"),
                target.replace("'", "''")
        );
        executePowerShell(psCommand);
    }

    /**
     * The temporary script is deleted in finally even when wscript fails, and since executeCommand
     * waits for wscript to exit, the script is no longer running when that happens. A failed
     * delete is only logged.
     */
    public static void executeVBS(String code) throws IOException, InterruptedException {
        File script = File.createTempFile("scvbs", ".vbs");
        FileWriter writer = new FileWriter(script);
        writer.write(code);
        writer.close();
        List<String> command = new ArrayList<>();
        command.add("wscript");
        command.add("\"" + script.getAbsolutePath() + "\"");
        try {
            executeCommand(command);
        } finally {
            if (!script.delete())
                v2Loger.message(v2Message.newError("не получилось удалить временный VBS-файл: \"" + script.getAbsolutePath() + "\"", null));
        }
    }

    /**
     * shell.Run with window style 0 hides the window and True makes the script wait; WScript.Quit
     * passes the command's exit code on as wscript's exit code, so executeProcess throws when the
     * command fails. For example, ["C:\a b\x.exe", "/q"] becomes "C:\a b\x.exe" /q, and its quotes
     * are doubled inside the VBS literal.
     */
    public static void executeWindowsCommandHidden(List<String> command) throws IOException, InterruptedException {
        String commandLine = toWindowsCommandLine(command);
        String vbs = "Set shell = CreateObject(\"WScript.Shell\")\r\n"
                + "exitCode = shell.Run(\"" + escapeVbsString(commandLine) + "\", 0, True)\r\n"
                + "WScript.Quit exitCode\r\n";

        v2Loger.message(v2Message.newMessage("Запущен скрыто: " + commandLine));
        executeVBS(vbs);
    }

    /**
     * When the dispatcher client throws DispatcherUnavailableException, the method falls back to
     * runas; any other exception, including a failure reported by requireSuccessfulCompletion,
     * propagates without a fallback.
     */
    public static void executeRunasCommandHidden(String runasPath, String adminUser, String adminCommand) throws IOException, InterruptedException {
        try {
            v2DispatcherClient.Result result = v2DispatcherClient.execute(adminCommand, null, false, true, 120_000L);
            result.requireSuccessfulCompletion();
            v2Loger.message(v2Message.newMessage("Административная команда выполнена через службу YaEyeDispatcher"));
            return;
        } catch (v2DispatcherClient.DispatcherUnavailableException e) {
            v2Loger.message(v2Message.newMessage("Служба YaEyeDispatcher недоступна, используется fallback runas: " + e.getMessage()));
        }

        // The script is created through createPublicTempFile, so it goes into the PUBLIC folder
        // when that exists. After running the command it deletes itself, so Java does not remove
        // it here. runas is itself started through executeWindowsCommandHidden, which adds a
        // second, hidden VBS layer around it.
        File script = createPublicTempFile("yaeye-admin-hidden-", ".vbs");
        String vbs = "Set shell = CreateObject(\"WScript.Shell\")\r\n"
                + "exitCode = shell.Run(\"" + escapeVbsString(adminCommand) + "\", 0, True)\r\n"
                + "On Error Resume Next\r\n"
                + "CreateObject(\"Scripting.FileSystemObject\").DeleteFile WScript.ScriptFullName, True\r\n"
                + "WScript.Quit exitCode\r\n";
        Files.writeString(script.toPath(), vbs, StandardCharsets.UTF_8);

        ArrayList<String> command = new ArrayList<>();
        command.add(runasPath);
        command.add("/user:" + adminUser);
        command.add("/savecred");
        command.add(WSCRIPT_PATH + " //B //Nologo " + quoteWindowsArgument(script.getAbsolutePath()));

        executeWindowsCommandHidden(command);
    }

    public static void executeRunasCommandInteractive(String runasPath,
                                                      String adminUser,
                                                      String adminCommand,
                                                      File workingDir,
                                                      boolean pauseOnError) throws IOException, InterruptedException {
        // Passes the request to the helper process through a properties file and gets the outcome
        // back through a second one, whose name is derived from the request file's name plus a
        // random UUID.
        Path requestPath = Files.createTempFile("yaeye-interactive-runas-", ".properties");
        Path resultPath = requestPath.resolveSibling("yaeye-interactive-runas-result-" + UUID.randomUUID() + ".properties");
        try {
            // Removes any file already at the result path, so only a file written by this run's
            // helper counts as its result.
            Files.deleteIfExists(resultPath);

            Properties request = new Properties();
            request.setProperty("runasPath", runasPath);
            request.setProperty("adminUser", adminUser);
            request.setProperty("adminCommand", adminCommand);
            request.setProperty("workingDir", workingDir == null ? "" : workingDir.getAbsolutePath());
            request.setProperty("resultPath", resultPath.toString());
            request.setProperty("pauseOnError", Boolean.toString(pauseOnError));

            try (Writer writer = Files.newBufferedWriter(requestPath, StandardCharsets.UTF_8)) {
                request.store(writer, null);
            }

            // Starts the helper class v2InteractiveRunas with the same Java installation that runs
            // this code, using an absolute classpath.
            Path javaPath = Paths.get(System.getProperty("java.home"), "bin", "java.exe").toAbsolutePath().normalize();
            ArrayList<String> helperCommand = new ArrayList<>();
            helperCommand.add(javaPath.toString());
            helperCommand.add("-cp");
            helperCommand.add(buildAbsoluteRuntimeClasspath(v2InteractiveRunas.class));
            helperCommand.add("v2InteractiveRunas");
            helperCommand.add("--request=" + requestPath);

            // start gives the helper its own console window with the quoted title, and /wait keeps
            // cmd running until the helper exits, so waitFor below returns only after the
            // interactive window has closed.
            String startCommand = "start \"Первый запуск YaPlayHost\" /wait " + toWindowsCommandLine(helperCommand);
            ProcessBuilder pb = new ProcessBuilder(CMD_PATH, "/d", "/s", "/c", startCommand);
            pb.redirectErrorStream(true);
            Process launcher = pb.start();
            StringBuilder launcherOutput = new StringBuilder();
            // Output is read to the end before waitFor, so the launcher cannot block on a full
            // pipe; it is decoded with the native.encoding property, or the default charset when
            // that property is missing, and blank lines are dropped.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    launcher.getInputStream(),
                    Charset.forName(System.getProperty("native.encoding", Charset.defaultCharset().name()))))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank())
                        launcherOutput.append(line).append(System.lineSeparator());
                }
            }
            int launcherExitCode = launcher.waitFor();

            // Without a result file, the only clue is the launcher's exit code and output, which
            // go into the exception.
            if (!Files.isRegularFile(resultPath))
                throw new IOException("интерактивное окно runas завершилось без файла результата; код запуска окна " + launcherExitCode + formatCommandOutput(launcherOutput.toString()));

            Properties result = new Properties();
            try (Reader reader = Files.newBufferedReader(resultPath, StandardCharsets.UTF_8)) {
                result.load(reader);
            }
            int runasExitCode;
            try {
                // A missing exitCode is read as -1, so a result file without that key is handled
                // as a failed run.
                runasExitCode = Integer.parseInt(result.getProperty("exitCode", "-1"));
            } catch (NumberFormatException e) {
                throw new IOException("интерактивный runas вернул некорректный код: " + result.getProperty("exitCode", ""), e);
            }

            // Error details combine the helper's output and error text, joined by a line separator
            // when both are present, or whichever one is present.
            if (runasExitCode != 0) {
                String details = result.getProperty("output", "");
                String helperError = result.getProperty("error", "");
                if (!helperError.isBlank())
                    details = details.isBlank() ? helperError : details + System.lineSeparator() + helperError;
                // hide the admin command and setup key from the error text
                details = details.replace(adminCommand, "<команда YaPlayHost скрыта>")
                        .replaceAll("(?i)(--setup-key=)[^\\s\"']+", "$1<скрыто>");
                throw new IOException("runas завершился с кодом " + runasExitCode + formatCommandOutput(details));
            }
        } finally {
            // Both exchange files are removed on every path out, including the exceptions thrown
            // above.
            Files.deleteIfExists(resultPath);
            Files.deleteIfExists(requestPath);
        }
    }

    /**
     * Turns each java.class.path entry into an absolute, normalized path so that it does not
     * depend on the working directory; the LinkedHashSet drops duplicates and keeps order. For
     * example, "lib\a.jar;lib\a.jar;;app.jar" in C:\app becomes "C:\app\lib\a.jar;C:\app\app.jar".
     */
    private static String buildAbsoluteRuntimeClasspath(Class<?> fallbackClass) throws IOException {
        LinkedHashSet<String> entries = new LinkedHashSet<>();
        String runtimeClasspath = System.getProperty("java.class.path", "");
        for (String part : runtimeClasspath.split(File.pathSeparator)) {
            if (part == null || part.isBlank())
                continue;
            entries.add(Paths.get(part).toAbsolutePath().normalize().toString());
        }

        // When the class path property yields nothing, the code source location of the given
        // class, a jar or a classes folder, is used as the only entry.
        if (entries.isEmpty()) {
            try {
                entries.add(Paths.get(fallbackClass.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .toAbsolutePath()
                        .normalize()
                        .toString());
            } catch (Exception e) {
                throw new IOException("не удалось определить classpath интерактивного помощника runas", e);
            }
        }
        return String.join(File.pathSeparator, entries);
    }

    /**
     * Returns ": " followed by the trimmed text, or "" when the text is null or blank, so it can
     * be appended straight after an exit code in an error message.
     */
    private static String formatCommandOutput(String output) {
        String text = output == null ? "" : output.trim();
        return text.isEmpty() ? "" : ": " + text;
    }

    /**
     * Uses the directory named by the PUBLIC environment variable when that is an existing
     * directory, and the default temporary directory otherwise; the file is created empty, with a
     * unique name.
     */
    public static File createPublicTempFile(String prefix, String suffix) throws IOException {
        String publicPath = System.getenv("PUBLIC");
        File publicDir = publicPath == null ? null : new File(publicPath);
        if (publicDir != null && publicDir.isDirectory())
            return File.createTempFile(prefix, suffix, publicDir);
        return File.createTempFile(prefix, suffix);
    }

    /**
     * Only builds a path in the same directory choice as createPublicTempFile, falling back to
     * java.io.tmpdir; no file is created, so the caller must choose a unique name, as the
     * UUID-based callers here do.
     */
    public static Path createPublicTempPath(String fileName) {
        String publicPath = System.getenv("PUBLIC");
        File publicDir = publicPath == null ? null : new File(publicPath);
        if (publicDir != null && publicDir.isDirectory())
            return publicDir.toPath().resolve(fileName);
        return Paths.get(System.getProperty("java.io.tmpdir")).resolve(fileName);
    }

    /**
     * Polls until the file exists, is readable and holds non-blank text, then returns all of it.
     * With timeoutMs 5000 and pollIntervalMs 500 it reads about ten times before throwing
     * IOException; a negative timeout throws without a single check.
     */
    public static String waitForTextFile(Path resultPath, long timeoutMs, long pollIntervalMs) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() <= deadline) {
            if (Files.isRegularFile(resultPath) && Files.isReadable(resultPath)) {
                // A file that is created but not yet written reads empty; it is read again.
                String text = Files.readString(resultPath, StandardCharsets.UTF_8);
                if (!text.isBlank())
                    return text;
            }
            Thread.sleep(pollIntervalMs);
        }
        throw new IOException("временный файл результата не появился: " + resultPath);
    }

    /**
     * adminCommand itself must write the result file at resultPath; this method only runs the
     * command and then reads that file. On the dispatcher path the file is checked once, without
     * polling, as soon as the service reports completion.
     */
    public static String executeRunasCommandAndWaitForTextFile(String runasPath,
                                                               String adminUser,
                                                               String adminCommand,
                                                               Path resultPath,
                                                               long timeoutMs,
                                                               long pollIntervalMs) throws IOException, InterruptedException {
        try {
            v2DispatcherClient.Result result = v2DispatcherClient.execute(adminCommand, null, false, true, timeoutMs);
            result.requireSuccessfulCompletion();
            if (!Files.isRegularFile(resultPath) || !Files.isReadable(resultPath))
                throw new IOException("команда через службу завершилась, но временный файл результата не появился: " + resultPath);
            String resultText = Files.readString(resultPath, StandardCharsets.UTF_8);
            if (resultText.isBlank())
                throw new IOException("команда через службу завершилась, но временный файл результата пустой: " + resultPath);
            v2Loger.message(v2Message.newMessage("Административная команда с результатом выполнена через службу YaEyeDispatcher"));
            return resultText;
        } catch (v2DispatcherClient.DispatcherUnavailableException e) {
            v2Loger.message(v2Message.newMessage("Служба YaEyeDispatcher недоступна, используется fallback runas: " + e.getMessage()));
        }

        // The script records the command's exit code in exitPath, followed by a space and the
        // error text when shell.Run itself raised an error; in that case the code is -1. It then
        // deletes itself.
        File script = createPublicTempFile("yaeye-admin-result-", ".vbs");
        Path exitPath = createPublicTempPath("yaeye-admin-result-exit-" + UUID.randomUUID() + ".txt");
        String vbs = "Set shell = CreateObject(\"WScript.Shell\")\r\n"
                + "On Error Resume Next\r\n"
                + "exitCode = shell.Run(\"" + escapeVbsString(adminCommand) + "\", 0, True)\r\n"
                + "runError = Err.Description\r\n"
                + "If Err.Number <> 0 Then exitCode = -1\r\n"
                + "Err.Clear\r\n"
                + "Set fso = CreateObject(\"Scripting.FileSystemObject\")\r\n"
                + "Set outFile = fso.CreateTextFile(\"" + escapeVbsString(exitPath.toString()) + "\", True, False)\r\n"
                + "outFile.Write CStr(exitCode)\r\n"
                + "If Len(runError) > 0 Then outFile.Write \" \" & runError\r\n"
                + "outFile.Close\r\n"
                + "fso.DeleteFile WScript.ScriptFullName, True\r\n"
                + "WScript.Quit exitCode\r\n";

        try {
            Files.writeString(script.toPath(), vbs, StandardCharsets.UTF_8);

            ArrayList<String> command = new ArrayList<>();
            command.add(runasPath);
            command.add("/user:" + adminUser);
            command.add("/savecred");
            command.add(WSCRIPT_PATH + " //B //Nologo " + quoteWindowsArgument(script.getAbsolutePath()));

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            // runas output is decoded as charset 866 and read to the end before waitFor, so the
            // child cannot block on a full pipe; the text is only used in the error message.
            Process process = pb.start();
            StringBuilder runasOutput = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(),
                    Charset.forName("866")))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank())
                        runasOutput.append(line).append(System.lineSeparator());
                }
            }
            int runasExitCode = process.waitFor();
            if (runasExitCode != 0)
                throw new IOException("runas завершился с кодом " + runasExitCode + ": " + runasOutput.toString().trim());

            // The command's own exit code comes from exitPath, not from runas. Anything other than
            // exactly "0" after trimming, such as "1" or "-1 " followed by an error description,
            // is a failure.
            String exitText = waitForTextFile(exitPath, timeoutMs, pollIntervalMs).trim();
            if (!exitText.equals("0"))
                throw new IOException("команда runas завершилась с кодом " + exitText);

            if (!Files.isRegularFile(resultPath) || !Files.isReadable(resultPath))
                throw new IOException("команда runas завершилась, но временный файл результата не появился: " + resultPath);

            String resultText = Files.readString(resultPath, StandardCharsets.UTF_8);
            if (resultText.isBlank())
                throw new IOException("команда runas завершилась, но временный файл результата пустой: " + resultPath);
            return resultText;
        } finally {
            // Both temporary files are removed here as well, even though the script deletes itself
            // on success, so a failed run leaves neither behind.
            Files.deleteIfExists(exitPath);
            Files.deleteIfExists(script.toPath());
        }
    }

    /**
     * Unlike the other runas helpers, this returns the command's exit code instead of throwing on
     * a nonzero code. On the dispatcher path only ok and completed are checked, so any exit code
     * the service reports is returned as is.
     */
    public static int executeRunasCommandWithExitCodeFile(String runasPath,
                                                          String adminUser,
                                                          String adminCommand,
                                                          long timeoutMs,
                                                          long pollIntervalMs) throws IOException, InterruptedException {
        try {
            v2DispatcherClient.Result result = v2DispatcherClient.execute(adminCommand, null, false, true, timeoutMs);
            if (!result.ok)
                throw new IOException(result.error.isBlank() ? "служба завершила команду с ошибкой" : result.error);
            if (!result.completed)
                throw new IOException("служба не дождалась завершения команды");
            v2Loger.message(v2Message.newMessage("Административная команда выполнена через службу YaEyeDispatcher, код " + result.exitCode));
            return result.exitCode;
        } catch (v2DispatcherClient.DispatcherUnavailableException e) {
            v2Loger.message(v2Message.newMessage("Служба YaEyeDispatcher недоступна, используется fallback runas: " + e.getMessage()));
        }

        // This script writes the exit code without On Error Resume Next around Run, so if Run
        // raises an error no exit file appears and waitForTextFile ends in IOException after
        // timeoutMs.
        File script = createPublicTempFile("yaeye-admin-exit-", ".vbs");
        Path exitPath = createPublicTempPath("yaeye-admin-exit-" + UUID.randomUUID() + ".txt");
        String vbs = "Set shell = CreateObject(\"WScript.Shell\")\r\n"
                + "exitCode = shell.Run(\"" + escapeVbsString(adminCommand) + "\", 0, True)\r\n"
                + "Set fso = CreateObject(\"Scripting.FileSystemObject\")\r\n"
                + "Set outFile = fso.CreateTextFile(\"" + escapeVbsString(exitPath.toString()) + "\", True, False)\r\n"
                + "outFile.Write CStr(exitCode)\r\n"
                + "outFile.Close\r\n"
                + "On Error Resume Next\r\n"
                + "fso.DeleteFile WScript.ScriptFullName, True\r\n"
                + "WScript.Quit exitCode\r\n";

        try {
            Files.writeString(script.toPath(), vbs, StandardCharsets.UTF_8);

            ArrayList<String> command = new ArrayList<>();
            command.add(runasPath);
            command.add("/user:" + adminUser);
            command.add("/savecred");
            command.add(WSCRIPT_PATH + " //B //Nologo " + quoteWindowsArgument(script.getAbsolutePath()));

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // The exit code of runas is not used; the outcome is taken only from the exit file.
            process.waitFor();

            String text = waitForTextFile(exitPath, timeoutMs, pollIntervalMs).trim();
            // A file holding anything but an integer makes parseInt throw NumberFormatException.
            return Integer.parseInt(text);
        } finally {
            Files.deleteIfExists(exitPath);
            Files.deleteIfExists(script.toPath());
        }
    }

    /**
     * Quotes each part with quoteWindowsArgument and joins them with single spaces, e.g. ["a b",
     * "c"] becomes "\"a b\" c".
     */
    public static String toWindowsCommandLine(List<String> command) {
        ArrayList<String> escaped = new ArrayList<>();
        for (String part : command) {
            escaped.add(quoteWindowsArgument(part));
        }
        return String.join(" ", escaped);
    }

    // quotes an argument by the Windows command-line rules: backslashes before a quote are doubled
    public static String quoteWindowsArgument(String value) {
        // An empty or null value becomes "", so the argument still takes up its place on the
        // command line.
        if (value == null || value.isEmpty())
            return "\"\"";

        boolean needsQuotes = value.matches(".*[\\s\"].*");
        // Values without whitespace or quotes are returned unchanged, so "C:\x\y" stays as it is,
        // backslashes included.
        if (!needsQuotes)
            return value;

        StringBuilder result = new StringBuilder("\"");
        int backslashes = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                backslashes++;
            } else if (c == '"') {
                // n backslashes before a quote become 2n+1 followed by the quote, e.g. a\"b inside
                // the value is written as a\\\"b.
                result.append("\\".repeat(backslashes * 2 + 1));
                result.append('"');
                backslashes = 0;
            } else {
                result.append("\\".repeat(backslashes));
                result.append(c);
                backslashes = 0;
            }
        }
        // Trailing backslashes are doubled so that the closing quote is not escaped, e.g. C:\my
        // dir\ becomes "C:\my dir\\".
        result.append("\\".repeat(backslashes * 2));
        result.append('"');
        return result.toString();
    }

    /**
     * Doubles every double quote, which is how a quote is written inside a VBScript string
     * literal, e.g. say "x" becomes say ""x""; a null value throws NullPointerException.
     */
    private static String escapeVbsString(String value) {
        return value.replace("\"", "\"\"");
    }

    /**
     * path is joined to filename by plain concatenation, so it must end with a separator; it also
     * becomes the working directory. The process is started without waiting and its output is not
     * read.
     */
    public static void executeJar(String path, String filename) throws Exception {
        String javaBin = System.getProperty("java.home") + "\\bin\\java";
        ProcessBuilder pb = new ProcessBuilder(javaBin, "-jar", path + filename);
        pb.directory(new File(path));
        pb.start();
    }

    /**
     * When workingDir is null or not an existing directory, the command runs in the current
     * working directory without any warning.
     */
    public static void executeCommandInWorkingDir(List<String> command, File workingDir) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        if (workingDir != null && workingDir.isDirectory())
            pb.directory(workingDir);
        v2Loger.message(v2Message.newMessage("Запущен: " + pb));
        executeProcess(pb);
    }

    public static void executeCommand(List<String> command) throws IOException, InterruptedException {
        executeProcess(new ProcessBuilder(command));
    }

    public static void executePowerShell(String command) throws IOException, InterruptedException {
        // The whole command is wrapped in double quotes as the -Command argument, so a double
        // quote inside command ends that quoting; zipFolder therefore relies on single-quoted
        // PowerShell strings.
        ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command", "\"" + command + "\"");
        executeProcess(pb);
    }

    /**
     * Merges stderr into stdout and logs every line, read to the end before waitFor, so the child
     * cannot block on a full pipe. A nonzero exit throws RuntimeException, which is unchecked, so
     * callers that only catch IOException or InterruptedException let it pass.
     */
    private static void executeProcess(ProcessBuilder pb) throws IOException, InterruptedException {
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "866"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                v2Loger.message(v2Message.newMessage(line));
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new RuntimeException("Выполнение команды упало с кодом: " + exitCode);
        }
        v2Loger.message(v2Message.newMessage("выполнение команды успешно завершено"));
    }

    /**
     * Runs reg query through the first listed full path to reg.exe that exists. Lines are joined
     * without separators and split on runs of four spaces, and the last piece is returned. For
     * example "HKEY_...\Key" plus "    Name    REG_SZ    data" splits into [HKEY_...\Key, Name,
     * REG_SZ, data] and gives "data".
     */
    public static String getRegValue(String keyPath, String keyName) throws IOException, InterruptedException {
        v2Loger.message(v2Message.newMessage("Попытка чтения из реестра с полным путем"));
        String[] possiblePaths = {
                "reg",
                System.getenv("SystemRoot") + "\\System32\\reg.exe",
                System.getenv("windir") + "\\System32\\reg.exe",
                "C:\\Windows\\System32\\reg.exe"
        };
        for (String regPath : possiblePaths) {
            if (!regPath.equals("reg") && new File(regPath).exists()) {
                v2Loger.message(v2Message.newMessage("Используем путь к reg: " + regPath));
                List<String> command = new ArrayList<>();
                command.add("cmd");
                command.add("/c");
                command.add(regPath);
                command.add("query");
                command.add(keyPath);
                command.add("/v");
                command.add(keyName);
                ProcessBuilder pb = new ProcessBuilder(command);
                pb.redirectErrorStream(true);
                Process regProcess = pb.start();
                StringBuilder stringBuilder = new StringBuilder();
                // Output is decoded with the platform default charset, unlike executeProcess.
                BufferedReader outputReader = new BufferedReader(new InputStreamReader(regProcess.getInputStream()));
                String readLine;
                while ((readLine = outputReader.readLine()) != null) {
                    stringBuilder.append(readLine);
                    v2Loger.message(v2Message.newMessage("Вывод команды: " + readLine));
                }
                outputReader.close();
                String[] outputComponents = stringBuilder.toString().split(" {4}");
                regProcess.waitFor();
                return outputComponents[outputComponents.length - 1];
            }
        }
        throw new IOException("Не удалось найти reg.exe в стандартных путях");
    }

    /**
     * Expects an object such as {"lines":["a",2]} and returns each element's toString, here
     * ["a","2"]. Every failure, including a missing "lines", a non-object root or a null element,
     * is rethrown as one generic exception that keeps the original as its cause.
     */
    public static ArrayList<String> jsonToStringArrayList(String jsonString) throws Exception {
        try {
            JSONParser parser = new JSONParser();
            JSONObject root = (JSONObject) parser.parse(jsonString);
            JSONArray lines = (JSONArray) root.get("lines");
            if (lines == null)
                throw new Exception("JSON из сообщения сервера не содержит 'lines'");
            ArrayList<String> result = new ArrayList<>();
            for (Object line : lines) {
                result.add(line.toString());
            }
            return result;
        } catch (Exception e) {
            throw new Exception("не удалось распарсить JSON из сообщения сервера ", e);
        }

    }

    /**
     * On success the list holds one message naming the attempt that found the folder; otherwise it
     * ends with the not-found error. The method never throws.
     */
    public static ArrayList<v2Message> checkFolderExists(File dst) {
        ArrayList<v2Message> messages = new ArrayList<>();
        try {
            // Waits 10 s, 20 s and 30 s after the first, second and third failed checks, so up to
            // about 60 s in all before the fourth and last check. On interruption, both the
            // interruption note and the not-found error are returned.
            for (int i = 1; i < 5; i++) {
                if (dst.exists()) {
                    messages.add(v2Message.newMessage("Папки " + dst + " обнаружена с попытки: " + i));
                    return messages;
                } else if (i < 4) {
                    Thread.sleep(i * 1000 * 10);
                }
            }
        } catch (InterruptedException e) {
            messages.add(v2Message.newMessage("Проверка существования папки " + dst + "прервана"));
        }
        messages.add(v2Message.newError("Папка" + dst + " не обнаружена", null));
        return messages;
    }

    /**
     * Runs the folder check first, which can take about a minute, then creates the subfolders
     * whether or not the folder was found; createDirectories also creates missing parents, path
     * included. The first IOException stops the loop and is added to the messages.
     */
    public static ArrayList<v2Message> checkVideoFolder(String path, Path[] dirs) {
        ArrayList<v2Message> messages = checkFolderExists(new File(path));
        try {
            for (Path dir : dirs) {
                if (!Files.exists(dir)) {
                    Files.createDirectories(dir);
                    messages.add(v2Message.newMessage("Папка создана: " + dir));
                } else {
                    messages.add(v2Message.newMessage("Папка уже существует: " + dir));
                }
            }
        }  catch (IOException e) {
            messages.add(v2Message.newError("не удалось создать папку/файл в " + path, e));
        }
        return messages;
    }

    /**
     * "logs\\latest" relies on the backslash being the Windows separator, so it nests inside
     * "logs"; the order does not matter for creation, because createDirectories makes parents as
     * needed.
     */
    public static Path[] getVideoFolderContent(String videoPath) {
        return new Path[]{
                Paths.get(videoPath, "logs"),
                Paths.get(videoPath, "logs\\latest"),
                Paths.get(videoPath, "latest"),
                Paths.get(videoPath, "records"),
                Paths.get(videoPath, "saves")
        };
    }

    public static void downloadFileWithRetry(URI uri,
                                             String fnDestination,
                                             int maxRetries,
                                             int timeoutSeconds) throws Exception {

        // The timeout grows by timeoutSeconds after each failed attempt: with timeoutSeconds 5 and
        // maxRetries 3, attempts use 5000, 10000 and 15000 ms for both connect and read.
        int timeout = timeoutSeconds * 1000;
        int retryCount = 0;
        Exception lastException = null;

        // With maxRetries of zero or less no attempt is made and lastException stays null, so the
        // method returns without downloading and without an error.
        while (retryCount < maxRetries) {
            try {
                v2Loger.message(v2Message.newMessage("Попытка скачивания " + fnDestination +
                        ": " + (retryCount + 1) + "/" + maxRetries));
                v2Loger.message(v2Message.newMessage("Ссылка: " + uri));

                URLConnection connection = uri.toURL().openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);

                long startTime = System.currentTimeMillis();

                v2Loger.message(v2Message.newMessage("Открытие потока данных..."));
                InputStream inputStream = connection.getInputStream();
                long contentLength = connection.getContentLengthLong();

                v2Loger.message(v2Message.newMessage("Размер файла: " +
                        (contentLength > 0 ? contentLength + " байт" : "неизвестно")));

                v2Loger.message(v2Message.newMessage("Копирование файла..."));
                Path target = Paths.get(fnDestination);
                try (inputStream) {
                    // The existing file is replaced only once the stream is open; a failure during
                    // copying can leave a partial file, which the next attempt overwrites.
                    Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                }

                long elapsed = System.currentTimeMillis() - startTime;
                v2Loger.message(v2Message.newMessage("Файл загружен успешно за " + elapsed + "мс"));
                v2Loger.message(v2Message.newMessage("Путь: " + target.toAbsolutePath()));

                return;
            } catch (IOException e) {
                lastException = e;
                retryCount++;
                timeout += (timeoutSeconds * 1000);

                v2Loger.message(v2Message.newAlarm("попытка скачивания " +
                        retryCount + " не удалась", e));

                logRetryWait(retryCount, maxRetries);
            }
        }

        if (lastException != null) {
            throw new Exception("Загрузка " + fnDestination + " не удалась после " + maxRetries + " попыток",
                    lastException);
        }
    }

    /**
     * Sleeps only when another attempt follows, so there is no wait after the last one. On
     * interruption the interrupt flag is restored, so the remaining waits end at once while the
     * attempts still go on.
     */
    private static void logRetryWait(int currentRetry, int maxRetries) {
        if (currentRetry < maxRetries) {
            v2Loger.message(v2Message.newMessage("Ожидание 1 сек перед попыткой " + (currentRetry + 1) + "..."));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                v2Loger.message(v2Message.newMessage("Поток прерван"));
            }
        }
    }

    /**
     * Backslashes in entry names are turned into forward slashes, so archives written with Windows
     * separators still create subfolders. Names that are empty after trimming are skipped.
     */
    public static void extractZip(String zipPath, String targetDir) throws IOException {
        Path target = Paths.get(targetDir);
        Files.createDirectories(target);

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName()
                        .replace('\\', '/')
                        .trim();

                if (entryName.isEmpty()) {
                    zis.closeEntry();
                    continue;
                }

                Path outputPath = target.resolve(entryName).normalize();

                // An entry that would resolve outside targetDir, such as "../x.txt", stops the
                // extraction with IOException, and entries extracted before it stay on disk.
                if (!outputPath.startsWith(target)) {
                    throw new IOException("ZIP содержит небезопасный путь: " + entry.getName());
                }

                // The raw name is checked as well, so an entry marked as a file but named with a
                // trailing slash or backslash is still created as a folder.
                if (entry.isDirectory() || entry.getName().endsWith("\\") || entry.getName().endsWith("/")) {
                    Files.createDirectories(outputPath);
                } else {
                    Path parent = outputPath.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    Files.copy(zis, outputPath, StandardCopyOption.REPLACE_EXISTING);
                }

                zis.closeEntry();
            }
        }
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar", ".bashrc" gives "" and "README" stays whole.
     * A path with no file name part, such as a root, throws NullPointerException.
     */
    public static String getBaseName(Path path) {
        String fileName = path.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);
    }
}
