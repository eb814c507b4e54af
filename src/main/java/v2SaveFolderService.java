/*
 * Copies a game's save folder into a per-session shadow folder with Robocopy, and fingerprints
 * save folders so that changes can be detected. Paths inside the configured admin user's profile
 * are handled by launching helper classes as that user through runas.exe; those calls exchange
 * results through JSON files in a public temp location, while all other paths are read and copied
 * directly. Each direct Robocopy run is watched through Windows process I/O counters, and its
 * whole process tree is killed and started again when the counters stop moving for the stall
 * period. A snapshot compares folders either by a summed CRC32 or by a SHA-256 digest over sorted
 * path, size and timestamp entries.
 */
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class v2SaveFolderService {
    /**
     * Both elevated paths check that this is a regular file before launching anything, and fail
     * with an IOException otherwise.
     */
    private static final String RUNAS_PATH = "C:\\Windows\\System32\\runas.exe";
    /**
     * Passed to the v2Utils runas helpers as their wait limit. In syncFoldersElevated it bounds
     * only the transport call, not the later wait for the result file.
     */
    private static final long ELEVATED_RESULT_TIMEOUT_MS = 30_000L;
    /**
     * Reused as the sleep between checks for marker and result files, and between kill rounds in
     * terminateProcessTree.
     */
    private static final long ELEVATED_RESULT_POLL_MS = 100L;
    /**
     * Robocopy is checked once per interval. With a five-minute stall limit, about 60 unchanged
     * readings in a row trigger a restart.
     */
    private static final long ROBOCOPY_IO_POLL_MS = 5_000L;
    private static final long ROBOCOPY_IO_STALL_MS = 5 * 60_000L;
    /**
     * Heartbeat period for progress log lines during Robocopy runs, tree kills and waits for
     * results.
     */
    private static final long ROBOCOPY_HEARTBEAT_MS = 60_000L;

    /**
     * Replaces the "USER$" token with the home folder plus a backslash, turns forward slashes into
     * backslashes, then does a single pass that collapses double backslashes. Example:
     * "USER$/Saves" with home C:\Users\Bob becomes "C:\Users\Bob\/Saves", then
     * "C:\Users\Bob\\Saves", then "C:\Users\Bob\Saves". Because the collapse is one pass, a run of
     * three backslashes becomes two.
     */
    public static String resolveSavePath(String sPath) {
        return sPath.replace("USER$", System.getProperty("user.home") + "\\")
                .replaceAll("/", "\\\\")
                .replaceAll("\\\\\\\\", "\\\\");
    }

    /**
     * Uses the "crc" mode by default.
     */
    public static DirectorySnapshot calculateDirectorySnapshot(Path dir) throws IOException {
        return calculateDirectorySnapshot(dir, "crc");
    }

    /**
     * Turns a snapshot error into an IOException carrying the same text. A missing folder does not
     * throw; it yields an empty fingerprint and zero counts. An existing empty folder still counts
     * its root as one entry, so the two cases give different results.
     */
    public static DirectorySnapshot calculateDirectorySnapshot(Path dir, String mode) throws IOException {
        SaveFolderSnapshot snapshot = calculateSnapshot(dir, mode);
        if (!snapshot.error.isEmpty()) {
            throw new IOException(snapshot.error);
        }
        return new DirectorySnapshot(snapshot.fingerprint, snapshot.entryCount, snapshot.totalSize);
    }

    /**
     * Settings of null give the metadata mode. Settings are non-null whenever isAdminSavePath
     * returns true, so dereferencing adminUser in the elevated branch is covered by that check.
     */
    public static SaveFolderSnapshot calculateSnapshot(String sourcePath, v2Settings settings) {
        Path source = Paths.get(resolveSavePath(sourcePath)).toAbsolutePath().normalize();
        String mode = normalizeCompareMode(settings == null ? null : settings.savesCompareMode);
        v2Loger.message(v2Message.newMessage("Сейвы: режим сравнения " + mode + " для " + source));

        if (isAdminSavePath(source, settings)) {
            return calculateElevatedSnapshot(source, mode, settings.adminUser.trim(), false);
        }
        return calculateSnapshot(source, mode);
    }

    /**
     * For admin paths, runs the helper in metadata mode with the exists-only flag. Any helper
     * error or exception is logged and reported as false, so a path that cannot be checked looks
     * the same as an absent one.
     */
    public static boolean pathExists(String sourcePath, v2Settings settings) {
        try {
            Path source = Paths.get(resolveSavePath(sourcePath)).toAbsolutePath().normalize();
            if (!isAdminSavePath(source, settings)) {
                return source.toFile().exists();
            }
            SaveFolderSnapshot snapshot = calculateElevatedSnapshot(source, "metadata", settings.adminUser.trim(), true);
            return snapshot.error.isEmpty() && snapshot.exists;
        } catch (Exception e) {
            v2Loger.message(v2Message.newError(
                    "не удалось проверить существование пути " + sourcePath, e));
            return false;
        }
    }

    /**
     * Works in this order: a null path, a missing path (a success with exists=false and zero
     * counts), a non-directory (a failure), then the chosen mode. Any other exception becomes a
     * failed snapshot; failed() substitutes generic text when the message is null or blank.
     */
    public static SaveFolderSnapshot calculateSnapshot(Path dir, String mode) {
        String normalizedMode = normalizeCompareMode(mode);
        try {
            if (dir == null) {
                return SaveFolderSnapshot.failed(normalizedMode, "папка сейвов не указана");
            }

            BasicFileAttributes rootAttributes;
            try {
                rootAttributes = Files.readAttributes(dir, BasicFileAttributes.class);
            } catch (NoSuchFileException e) {
                return SaveFolderSnapshot.success(normalizedMode, false, 0, 0, "");
            }
            if (!rootAttributes.isDirectory()) {
                return SaveFolderSnapshot.failed(normalizedMode, "путь сейвов не является папкой: " + dir);
            }

            if (Objects.equals(normalizedMode, "crc")) {
                return calculateCrcSnapshot(dir);
            }
            return calculateMetadataSnapshot(dir);
        } catch (Exception e) {
            return SaveFolderSnapshot.failed(normalizedMode, e.getMessage());
        }
    }

    /**
     * Without settings, isAdminSavePath returns false, so this overload only ever copies directly.
     */
    public static BackupResult syncGameToShadow(String gGuid, String sourcePath, String sessionRootPath)
            throws InterruptedException {
        return syncGameToShadow(gGuid, sourcePath, sessionRootPath, null);
    }

    /**
     * The shadow target is sessionRootPath/gGuid; for example "D:\shadow" and "abc" give
     * D:\shadow\abc. The elevated copy grants the admin modify rights on that target so the helper
     * can write there. usedFallback is false on both outcomes.
     */
    public static BackupResult syncGameToShadow(
            String gGuid,
            String sourcePath,
            String sessionRootPath,
            v2Settings settings
    ) throws InterruptedException {
        Path source = Paths.get(resolveSavePath(sourcePath)).toAbsolutePath().normalize();
        Path target = Paths.get(sessionRootPath, gGuid).toAbsolutePath().normalize();
        SyncResult syncResult = isAdminSavePath(source, settings)
                ? syncFoldersElevated(source.toString(), target.toString(), settings.adminUser.trim(), true)
                : syncFolders(source.toString(), target.toString());
        if (syncResult.isSuccess()) {
            return BackupResult.success(target, false, syncResult);
        }
        return BackupResult.failed(target, syncResult, syncResult.reportError());
    }

    /**
     * Returns false for a blank admin name, for the current user's home or anything under it, and
     * for the C:\Users\Public tree. Otherwise it returns true only for paths strictly under
     * C:\Users\<admin>\, compared case-insensitively. Example: with admin "Admin",
     * C:\Users\Admin\AppData\Game is true, but C:\Users\Admin alone is false because the prefix
     * needs a trailing backslash. When the current user is the admin, the home check returns false
     * first.
     */
    public static boolean isAdminSavePath(Path source, v2Settings settings) {
        String adminUser = settings == null ? "" : trim(settings.adminUser);
        if (adminUser.isEmpty()) {
            return false;
        }

        String normalized = source.toAbsolutePath().normalize().toString().replace('/', '\\');
        String currentUserHome = Paths.get(System.getProperty("user.home")).toAbsolutePath().normalize()
                .toString().replace('/', '\\');
        if (normalized.equalsIgnoreCase(currentUserHome)
                || normalized.toLowerCase(Locale.ROOT).startsWith((currentUserHome + "\\").toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (normalized.equalsIgnoreCase("C:\\Users\\Public")
                || normalized.toLowerCase(Locale.ROOT).startsWith("c:\\users\\public\\")) {
            return false;
        }

        String adminPrefix = ("C:\\Users\\" + adminUser + "\\").toLowerCase(Locale.ROOT);
        return normalized.toLowerCase(Locale.ROOT).startsWith(adminPrefix);
    }

    /**
     * Only "crc", in any case and with surrounding whitespace, gives "crc". Everything else,
     * including null and the empty string, gives "metadata".
     */
    public static String normalizeCompareMode(String mode) {
        return Objects.equals("crc", trim(mode).toLowerCase(Locale.ROOT)) ? "crc" : "metadata";
    }

    public static SyncResult syncFolders(String sourcePath, String targetPath) {
        return syncFolders(sourcePath, targetPath, false);
    }

    /**
     * Robocopy's exit code is stored as returned, and SyncResult.isSuccess treats 0 to 7 as
     * success. /MIR mirrors the source and removes extra files from the target. /COPY:DAT copies
     * data, attributes and timestamps, /Z uses restartable mode, /R:2 /W:3 limit retries and
     * waits, /MT:2 uses two threads, and /NP /NDL /NFL silence progress and listings. /XJ skips
     * junction points. Any exception gives exitCode -1 with the message, or the class name when
     * there is none. endTime is set on every return.
     */
    public static SyncResult syncFolders(String sourcePath, String targetPath, boolean excludeJunctions) {
        SyncResult result = new SyncResult();
        Process process = null;
        boolean interrupted = false;

        try {
            Path source = Paths.get(sourcePath).toAbsolutePath().normalize();
            Path target = Paths.get(targetPath).toAbsolutePath().normalize();
            // Checks that the source is an existing folder, differs from the target, and that the
            // target exists (creating it if needed), all before any process starts.
            validatePaths(source, target);

            ArrayList<String> command = new ArrayList<>();
            Collections.addAll(command, "robocopy", source.toString(), target.toString(),
                    "/MIR", "/COPY:DAT", "/Z", "/R:2", "/W:3", "/MT:2", "/NP", "/NDL", "/NFL");
            if (excludeJunctions) {
                command.add("/XJ");
            }

            // Set once before the first attempt, so the reported duration covers every restart.
            result.startTime = LocalDateTime.now();

            // Restart Robocopy whenever its I/O counters stop changing for too long.
            for (int attempt = 1; ; attempt++) {
                // Every attempt builds a new builder from the same command list. Output is
                // discarded, so no reader thread is needed and the child cannot block on a full
                // pipe.
                ProcessBuilder pb = robocopyProcessBuilder(command);
                process = pb.start();
                // Each attempt has its own clock and watchdog, so stall time counts from this
                // attempt's start and not from an earlier, killed one.
                long attemptStartedNanos = System.nanoTime();
                long nextHeartbeatNanos = attemptStartedNanos + TimeUnit.MILLISECONDS.toNanos(ROBOCOPY_HEARTBEAT_MS);
                ProcessIoWatchdog watchdog = new ProcessIoWatchdog(
                        TimeUnit.MILLISECONDS.toNanos(ROBOCOPY_IO_STALL_MS), attemptStartedNanos);
                // Tracks whether counters were readable, so only changes between readable and
                // unreadable are logged, not every poll.
                boolean countersUnavailable = false;
                boolean stalled = false;
                v2Loger.message(v2Message.newMessage(
                        "Сейвы: Robocopy запущен: попытка=" + attempt + ", PID=" + process.pid()
                                + ", источник=" + source + ", тень=" + target));

                // waitFor returns true once Robocopy exits. Until then the body runs about once
                // per poll interval.
                while (!process.waitFor(ROBOCOPY_IO_POLL_MS, TimeUnit.MILLISECONDS)) {
                    long nowNanos = System.nanoTime();
                    ProcessIoSnapshot counters = null;
                    try {
                        // If the read fails, counters stays null. The watchdog counts null as
                        // progress, so no stall can be detected while counters are unreadable,
                        // which is what the alarm text states.
                        counters = readProcessIoSnapshot(process);
                        if (countersUnavailable) {
                            v2Loger.message(v2Message.newMessage("Сейвы: чтение I/O-счетчиков Robocopy восстановлено: PID="
                                    + process.pid()));
                        }
                        countersUnavailable = false;
                    } catch (IOException e) {
                        if (!countersUnavailable) {
                            v2Loger.message(v2Message.newAlarm(
                                    "Сейвы: I/O-счетчики Robocopy недоступны; зависание по ним не определяется: PID="
                                            + process.pid(), e));
                        }
                        countersUnavailable = true;
                    }

                    // Recomputed on every poll; the heartbeat below still logs before a stall
                    // breaks out of the loop.
                    stalled = watchdog.observe(counters, nowNanos);
                    if (nowNanos >= nextHeartbeatNanos) {
                        v2Loger.message(v2Message.newMessage(
                                "Сейвы: Robocopy работает: попытка=" + attempt
                                        + ", PID=" + process.pid()
                                        + ", прошло=" + TimeUnit.NANOSECONDS.toSeconds(nowNanos - attemptStartedNanos)
                                        + " сек, без I/O-прогресса="
                                        + TimeUnit.NANOSECONDS.toSeconds(watchdog.idleNanos(nowNanos))
                                        + " сек, счетчики=" + (counters == null ? "недоступны" : counters)));
                        nextHeartbeatNanos = nowNanos + TimeUnit.MILLISECONDS.toNanos(ROBOCOPY_HEARTBEAT_MS);
                    }
                    if (stalled) {
                        break;
                    }
                }

                // A restart happens only when a stall was seen and the process is still alive. If
                // Robocopy exited between the stall check and here, its exit code is kept instead.
                // A normal end of the wait loop leaves stalled false.
                if (!shouldRestartRobocopy(stalled, process.isAlive())) {
                    result.exitCode = process.exitValue();
                    // Cleared so the catch blocks below do not try to kill a process that has
                    // already ended.
                    process = null;
                    return result;
                }

                v2Loger.message(v2Message.newAlarm(
                        "Сейвы: Robocopy не показывает I/O-прогресс "
                                + TimeUnit.MILLISECONDS.toSeconds(ROBOCOPY_IO_STALL_MS)
                                + " сек; процесс будет остановлен и запущен заново: попытка="
                                + attempt + ", PID=" + process.pid()
                                + ", источник=" + source + ", тень=" + target, null));
                // The attempt loop has no upper bound; after the tree is gone the next pass starts
                // Robocopy again with the same arguments.
                terminateProcessTree(process);
                process = null;
            }
        } catch (InterruptedException e) {
            // Kills the current tree, then records the interrupt so the finally block can restore
            // the thread's interrupt flag after endTime is set.
            if (process != null && process.isAlive()) {
                terminateProcessTree(process);
            }
            interrupted = true;
            result.error = "ожидание Robocopy прервано";
            result.exitCode = -1;
            return result;
        } catch (Exception e) {
            if (process != null && process.isAlive()) {
                terminateProcessTree(process);
            }
            result.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            result.exitCode = -1;
            return result;
        } finally {
            result.endTime = LocalDateTime.now();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Merges stderr into stdout and discards both.
     */
    static ProcessBuilder robocopyProcessBuilder(List<String> command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        return builder;
    }

    /**
     * Package-visible so the restart decision can be exercised on its own.
     */
    static boolean shouldRestartRobocopy(boolean stalled, boolean processAlive) {
        return stalled && processAlive;
    }

    /**
     * Uses JNA to open the process with limited query rights on its pid (cast to int). A null
     * handle becomes an IOException carrying GetLastError. counters.read() copies the native
     * structure into the Java fields after the call. The handle is closed in finally on both
     * paths.
     */
    private static ProcessIoSnapshot readProcessIoSnapshot(Process process) throws IOException {
        WinNT.HANDLE handle = Kernel32.INSTANCE.OpenProcess(
                WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, (int) process.pid());
        if (handle == null) {
            throw new IOException("OpenProcess завершился с кодом " + Kernel32.INSTANCE.GetLastError());
        }

        try {
            WinNT.IO_COUNTERS counters = new WinNT.IO_COUNTERS();
            if (!Kernel32.INSTANCE.GetProcessIoCounters(handle, counters)) {
                throw new IOException("GetProcessIoCounters завершился с кодом "
                        + Kernel32.INSTANCE.GetLastError());
            }
            counters.read();
            return new ProcessIoSnapshot(
                    counters.ReadOperationCount, counters.WriteOperationCount, counters.OtherOperationCount,
                    counters.ReadTransferCount, counters.WriteTransferCount, counters.OtherTransferCount);
        } finally {
            Kernel32.INSTANCE.CloseHandle(handle);
        }
    }

    /**
     * Descendants are collected before any kill, so the list is fixed. A failure to list them is
     * logged, and the root is still killed. The root is killed first, then each descendant. The
     * loop then re-sends kills every poll interval until no handle in the list is alive, with a
     * log line each heartbeat period.
     */
    private static void terminateProcessTree(Process process) {
        ProcessHandle root = process.toHandle();
        List<ProcessHandle> handles = new ArrayList<>();
        try (Stream<ProcessHandle> descendants = root.descendants()) {
            handles.addAll(descendants.toList());
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm(
                    "Сейвы: не удалось получить дочерние процессы Robocopy PID=" + process.pid(), e));
        }
        handles.add(root);

        root.destroyForcibly();
        for (ProcessHandle handle : handles) {
            if (handle.pid() != root.pid()) {
                handle.destroyForcibly();
            }
        }

        boolean interrupted = false;
        long nextHeartbeatNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ROBOCOPY_HEARTBEAT_MS);
        while (handles.stream().anyMatch(ProcessHandle::isAlive)) {
            for (ProcessHandle handle : handles) {
                if (handle.isAlive()) {
                    handle.destroyForcibly();
                }
            }
            if (System.nanoTime() >= nextHeartbeatNanos) {
                v2Loger.message(v2Message.newMessage(
                        "Сейвы: ожидаем завершения дерева зависшего Robocopy PID=" + process.pid()));
                nextHeartbeatNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ROBOCOPY_HEARTBEAT_MS);
            }
            // An interrupt while sleeping does not end the wait. It is recorded and restored after
            // every process in the list has exited.
            try {
                Thread.sleep(ELEVATED_RESULT_POLL_MS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Grants the admin access with icacls (modify on the target when backing up, read and execute
     * on the source otherwise). It then starts v2AdminSaveCopy through runas, passing a
     * started-marker path and a result path. It waits for the helper's JSON result and parses it
     * into a SyncResult. The marker files are deleted only after the result was read, since the
     * helper may still be writing them. Errors give exitCode -1 with the exception message, which
     * may be null.
     */
    public static SyncResult syncFoldersElevated(
            String sourcePath,
            String targetPath,
            String adminUser,
            boolean grantTargetAccessToAdmin
    ) {
        SyncResult result = new SyncResult();
        // Random UUIDs give each call its own marker and result names, so concurrent calls do not
        // read each other's files.
        Path startedPath = v2Utils.createPublicTempPath("yaeye-admin-save-copy-started-" + UUID.randomUUID() + ".txt");
        Path resultPath = v2Utils.createPublicTempPath("yaeye-admin-save-copy-result-" + UUID.randomUUID() + ".json");
        boolean terminalResultRead = false;
        boolean interrupted = false;

        try {
            Path source = Paths.get(sourcePath).toAbsolutePath().normalize();
            Path target = Paths.get(targetPath).toAbsolutePath().normalize();
            if (source.equals(target)) {
                throw new IOException("исходная и целевая папки сейвов не могут совпадать");
            }
            if (trim(adminUser).isEmpty()) {
                throw new IOException("пользователь-админ не указан");
            }
            if (!Files.isRegularFile(Paths.get(RUNAS_PATH))) {
                throw new IOException("runas.exe не найден: " + RUNAS_PATH);
            }

            // Stale files are removed first, so a file seen later can only come from this call's
            // helper.
            Files.deleteIfExists(startedPath);
            Files.deleteIfExists(resultPath);

            Path aclPath;
            String aclPermission;
            // In icacls, (OI)(CI) pass the grant on to files and subfolders, M is modify and RX is
            // read and execute. /T recurses, /C continues past errors and /Q suppresses success
            // messages.
            if (grantTargetAccessToAdmin) {
                Files.createDirectories(target);
                aclPath = target;
                aclPermission = "(OI)(CI)M";
            } else {
                aclPath = source;
                aclPermission = "(OI)(CI)RX";
            }
            Process aclProcess = new ProcessBuilder("icacls",
                    aclPath.toString(), "/grant", adminUser + ":" + aclPermission,
                    "/T", "/C", "/Q").redirectErrorStream(true).start();
            // Drains icacls output before waitFor so the child cannot stall on a full pipe.
            try (InputStream input = aclProcess.getInputStream()) {
                input.transferTo(OutputStream.nullOutputStream());
            }
            int aclExitCode = aclProcess.waitFor();
            if (aclExitCode != 0) {
                throw new IOException("не удалось выдать доступ к папке административного копирования для "
                        + adminUser + ", icacls завершился с кодом " + aclExitCode + ": " + aclPath);
            }
            v2Loger.message(v2Message.newMessage(grantTargetAccessToAdmin
                    ? "Сейвы: бэкап админской папки через административный транспорт: "
                    + source + " -> " + target
                    : "Сейвы: запись в админскую папку через административный транспорт: "
                    + source + " -> " + target));

            // The java.exe path and classpath are both chosen so that the admin account can reach
            // them; see elevatedJavaPath and prepareElevatedClasspathEntry.
            String javaPath = elevatedJavaPath(adminUser);
            ArrayList<String> helper = new ArrayList<>();
            Collections.addAll(helper, javaPath, "-cp", buildElevatedHelperClasspath(adminUser),
                    "v2AdminSaveCopy", "--source=" + source, "--target=" + target,
                    "--started=" + startedPath, "--out=" + resultPath);

            // Transport errors are held rather than thrown, because the helper may have started
            // even though runas reported a failure.
            Exception transportError = null;
            try {
                v2Utils.executeRunasCommandWithExitCodeFile(RUNAS_PATH, adminUser,
                        v2Utils.toWindowsCommandLine(helper),
                        ELEVATED_RESULT_TIMEOUT_MS, ELEVATED_RESULT_POLL_MS);
            } catch (InterruptedException e) {
                interrupted = true;
                transportError = e;
            } catch (Exception e) {
                transportError = e;
            }

            // The helper may already be running; wait until it signals start or finish before giving up.
            if (transportError != null && interrupted
                    && !Files.isRegularFile(startedPath) && !Files.isRegularFile(resultPath)) {
                // This wait has no time limit. It ends only when the started marker or the result
                // file appears, and further interrupts are only recorded.
                v2Loger.message(v2Message.newAlarm(
                        "Ожидание административного транспорта прервано до started; "
                                + "барьер сохраняется до сигнала helper-а", transportError));
                while (!Files.isRegularFile(startedPath) && !Files.isRegularFile(resultPath)) {
                    try {
                        Thread.sleep(ELEVATED_RESULT_POLL_MS);
                    } catch (InterruptedException ignored) {
                        interrupted = true;
                    }
                }
            }

            // If the transport failed and the helper never signalled, the original error is
            // rethrown. The outer catch turns it into exitCode -1.
            if (transportError != null && !Files.isRegularFile(startedPath) && !Files.isRegularFile(resultPath)) {
                throw transportError;
            }
            if (transportError != null) {
                v2Loger.message(v2Message.newAlarm(
                        "Административный транспорт перестал ждать бэкап; ожидаем финальный результат helper-а",
                        transportError));
            }

            // Once the helper is known to be running, the result file is the only end signal.
            long nextResultHeartbeatNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ROBOCOPY_HEARTBEAT_MS);
            // Waits with no time limit until the result file exists and is readable. Interrupts
            // are recorded, not obeyed, and a log line is written each heartbeat period.
            while (!Files.isRegularFile(resultPath) || !Files.isReadable(resultPath)) {
                try {
                    Thread.sleep(ELEVATED_RESULT_POLL_MS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                if (System.nanoTime() >= nextResultHeartbeatNanos) {
                    v2Loger.message(v2Message.newMessage(
                            "Сейвы: ожидаем финальный результат административного Robocopy: " + resultPath));
                    nextResultHeartbeatNanos = System.nanoTime()
                            + TimeUnit.MILLISECONDS.toNanos(ROBOCOPY_HEARTBEAT_MS);
                }
            }

            // The flag is set right after the read, so cleanup still runs if parsing then fails. A
            // failure before this point leaves both files in place.
            String resultJson = Files.readString(resultPath, StandardCharsets.UTF_8);
            terminalResultRead = true;
            return result = SyncResult.fromJson(resultJson);
        } catch (Exception e) {
            result.error = e.getMessage();
            result.exitCode = -1;
            return result;
        } finally {
            if (terminalResultRead) {
                try {
                    Files.deleteIfExists(resultPath);
                    Files.deleteIfExists(startedPath);
                } catch (IOException e) {
                    v2Loger.message(v2Message.newAlarm(
                            "Не удалось удалить финальный результат административного бэкапа", e));
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Uses the running JVM's java.exe unless it lies in a private profile other than the admin's,
     * in which case a bare "java.exe" is resolved in the admin's environment. Example: with admin
     * "Admin", C:\Users\Bob\jdk\bin\java.exe gives "java.exe", while C:\Program
     * Files\Java\jdk\bin\java.exe is passed as a full path.
     */
    static String elevatedJavaPath(String adminUser) {
        Path currentJavaPath = Paths.get(System.getProperty("java.home"), "bin", "java.exe")
                .toAbsolutePath().normalize();
        if (!isOtherUserPrivatePath(currentJavaPath, adminUser)) {
            return currentJavaPath.toString();
        }
        v2Loger.message(v2Message.newMessage(
                "Сейвы: java.exe для runas берется из окружения пользователя " + adminUser
                        + ", потому что текущий Java находится в профиле другого пользователя: "
                        + currentJavaPath));
        return "java.exe";
    }

    /**
     * Checks run in order (exists, is a folder, differs from the target) before the target and any
     * missing parents are created.
     */
    private static void validatePaths(Path source, Path target) throws IOException {
        if (!Files.exists(source)) {
            throw new IOException("исходная папка сейвов не существует: " + source);
        }
        if (!Files.isDirectory(source)) {
            throw new IOException("исходный путь сейвов не является папкой: " + source);
        }
        if (source.equals(target)) {
            throw new IOException("исходная и целевая папки сейвов не могут совпадать");
        }
        Files.createDirectories(target);
    }

    /**
     * The fingerprint is the decimal sum of every file's CRC32 in a long. The entry count is files
     * plus folders, with the root counted in postVisitDirectory. The size comes from a second
     * traversal by FileUtils.sizeOfDirectory. Example: two files with CRCs 10 and 20 in one
     * subfolder give fingerprint "30" and count 4 (two files, the subfolder and the root). A
     * folder error is rethrown and ends the walk.
     */
    private static SaveFolderSnapshot calculateCrcSnapshot(Path dir) throws IOException {
        long[] result = new long[]{0, 0};
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                result[0] += FileUtils.checksumCRC32(file.toFile());
                result[1] += 1;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e == null) {
                    result[1] += 1;
                    return FileVisitResult.CONTINUE;
                }
                throw e;
            }
        });
        return SaveFolderSnapshot.success("crc", true, result[1], FileUtils.sizeOfDirectory(dir.toFile()),
                String.valueOf(result[0]));
    }

    /**
     * Builds one line per folder ("path|DIR") and per file ("path|FILE|size|mtimeMillis"), with
     * the root as "." and '/' as the separator. The lines are sorted so walk order does not
     * matter, and SHA-256 is taken over their UTF-8 bytes with a newline after each. Example: a
     * root holding a.txt of 5 bytes gives count 2, size 5, and a digest of ".|DIR" and
     * "a.txt|FILE|5|<millis>". File read failures propagate out of the walk to the caller's catch.
     */
    private static SaveFolderSnapshot calculateMetadataSnapshot(Path dir) throws Exception {
        long[] result = new long[]{0, 0};
        ArrayList<String> entries = new ArrayList<>();
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path currentDir, BasicFileAttributes attrs) {
                result[1] += 1;
                entries.add(relativeForFingerprint(dir, currentDir) + "|DIR");
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                result[0] += attrs.size();
                result[1] += 1;
                entries.add(relativeForFingerprint(dir, file) + "|FILE|" + attrs.size()
                        + "|" + attrs.lastModifiedTime().toMillis());
                return FileVisitResult.CONTINUE;
            }
        });
        Collections.sort(entries);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String entry : entries) {
            digest.update(entry.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '\n');
        }
        return SaveFolderSnapshot.success("metadata", true, result[1], result[0],
                HexFormat.of().formatHex(digest.digest()));
    }

    /**
     * Runs v2AdminSaveSnapshot as the admin user and waits for its JSON through
     * executeRunasCommandAndWaitForTextFile, bounded by the timeout constants. The mode passed in
     * is the fallback when the JSON has none. Any error is logged and returned as a failed
     * snapshot. The result file is removed in finally, whatever the outcome.
     */
    private static SaveFolderSnapshot calculateElevatedSnapshot(
            Path source,
            String mode,
            String adminUser,
            boolean existsOnly
    ) {
        Path resultPath = v2Utils.createPublicTempPath("yaeye-save-snapshot-" + UUID.randomUUID() + ".json");
        try {
            Files.deleteIfExists(resultPath);
            if (!Files.isRegularFile(Paths.get(RUNAS_PATH))) {
                throw new IOException("runas.exe не найден: " + RUNAS_PATH);
            }
            v2Loger.message(v2Message.newMessage(existsOnly
                    ? "Проверка существования пути в админской папке через административный транспорт: " + source
                    : "Сейвы: snapshot админской папки через административный транспорт: " + source));

            // Picks java.exe by the same rule as elevatedJavaPath.
            Path currentJavaPath = Paths.get(System.getProperty("java.home"), "bin", "java.exe").toAbsolutePath().normalize();
            String javaPath = currentJavaPath.toString();
            if (isOtherUserPrivatePath(currentJavaPath, adminUser)) {
                javaPath = "java.exe";
                v2Loger.message(v2Message.newMessage(
                        "Сейвы: java.exe для runas берется из окружения пользователя " + adminUser
                                + ", потому что текущий Java находится в профиле другого пользователя: "
                                + currentJavaPath));
            }
            String classPath = buildElevatedHelperClasspath(adminUser);
            ArrayList<String> helper = new ArrayList<>();
            Collections.addAll(helper, javaPath, "-cp", classPath, "v2AdminSaveSnapshot",
                    "--path=" + source, "--mode=" + mode, "--out=" + resultPath);
            if (existsOnly) {
                helper.add("--exists-only");
            }

            String json = v2Utils.executeRunasCommandAndWaitForTextFile(
                    RUNAS_PATH, adminUser, v2Utils.toWindowsCommandLine(helper), resultPath,
                    ELEVATED_RESULT_TIMEOUT_MS, ELEVATED_RESULT_POLL_MS);
            return SaveFolderSnapshot.fromJson(json, mode);
        } catch (Exception e) {
            String error = e.getMessage();
            v2Loger.message(v2Message.newError(existsOnly
                    ? "не удалось проверить существование пути в админской папке " + source + ": " + error
                    : "Сейвы: не удалось получить snapshot админской папки " + source + ": " + error, e));
            return SaveFolderSnapshot.failed(mode, error);
        } finally {
            try {
                Files.deleteIfExists(resultPath);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Maps each non-blank java.class.path entry, made absolute, through
     * prepareElevatedClasspathEntry. LinkedHashSet keeps the order and drops duplicates. If
     * nothing remains, the code-source location of v2AdminSaveSnapshot is used instead. Entries
     * are joined with the platform path separator.
     */
    static String buildElevatedHelperClasspath(String adminUser) throws Exception {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        String runtimeClasspath = System.getProperty("java.class.path", "");
        if (!runtimeClasspath.isBlank()) {
            String[] parts = runtimeClasspath.split(File.pathSeparator);
            for (String part : parts) {
                if (part == null || part.isBlank()) {
                    continue;
                }
                Path entry = Paths.get(part).toAbsolutePath().normalize();
                result.add(prepareElevatedClasspathEntry(entry, adminUser));
            }
        }
        if (result.isEmpty()) {
            Path codeSource = Paths.get(v2AdminSaveSnapshot.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).toAbsolutePath().normalize();
            result.add(prepareElevatedClasspathEntry(codeSource, adminUser));
        }
        return String.join(File.pathSeparator, result);
    }

    /**
     * Only regular files (such as jars) inside another user's private profile are copied to a
     * shared public folder. Folders and all other paths are returned unchanged. The ACL is
     * reapplied to the copy on each call, including when the copy step is skipped.
     */
    private static String prepareElevatedClasspathEntry(Path entry, String adminUser) throws IOException {
        if (Files.isRegularFile(entry) && isOtherUserPrivatePath(entry, adminUser)) {
            Path publicDir = v2Utils.createPublicTempPath("YaEyeBotAdminSnapshotClasspath");
            Files.createDirectories(publicDir);
            // The admin user runs this copy, so no other user may write the folder or the copy.
            restrictToOwnerAndAdmin(publicDir, adminUser);
            Path publicEntry = publicDir.resolve(entry.getFileName().toString()).toAbsolutePath().normalize();
            // The copy is skipped only when this user's own copy already holds the same bytes.
            boolean copy = !Files.isRegularFile(publicEntry)
                    || !Files.getOwner(publicEntry).equals(Files.getOwner(publicDir))
                    || Files.mismatch(publicEntry, entry) != -1L;
            // Files.mismatch returns -1 only for identical contents; the timestamp is copied over
            // as well.
            if (copy) {
                Files.copy(entry, publicEntry, StandardCopyOption.REPLACE_EXISTING);
                Files.setLastModifiedTime(publicEntry, Files.getLastModifiedTime(entry));
                v2Loger.message(v2Message.newMessage(
                        "Сейвы: classpath helper-а скопирован для runas: " + publicEntry));
            }
            restrictToOwnerAndAdmin(publicEntry, adminUser);
            return publicEntry.toString();
        }
        return entry.toString();
    }

    /**
     * Leaves on the path only this user, with full control, and the admin user, who may read and
     * run it; a folder passes both on to what is created in it. A path of another owner is refused.
     */
    private static void restrictToOwnerAndAdmin(Path path, String adminUser) throws IOException {
        // Fails when the OS cannot resolve either account name.
        UserPrincipalLookupService users = path.getFileSystem().getUserPrincipalLookupService();
        // The current account is looked up by the user.name property.
        UserPrincipal self = users.lookupPrincipalByName(System.getProperty("user.name"));
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        // Only an owner that matches the current account may have its ACL rewritten. A folder or
        // copy placed by another account makes the call fail before anything changes.
        if (!self.equals(view.getOwner())) {
            throw new IOException("classpath helper-а принадлежит другому пользователю: " + path);
        }
        // Only folders get inheritance flags, so files and subfolders created inside them receive
        // the same two entries.
        Set<AclEntryFlag> inherit = Files.isDirectory(path)
                ? EnumSet.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                : EnumSet.noneOf(AclEntryFlag.class);
        // The list given to setAcl replaces the existing entries. The current user gets every
        // permission, and the admin gets read, attribute, ACL-read, execute and synchronize
        // rights, but no write rights.
        view.setAcl(List.of(
                AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(self)
                        .setPermissions(EnumSet.allOf(AclEntryPermission.class)).setFlags(inherit).build(),
                AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(users.lookupPrincipalByName(trim(adminUser)))
                        .setPermissions(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES,
                                AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_ACL,
                                AclEntryPermission.EXECUTE, AclEntryPermission.SYNCHRONIZE)
                        .setFlags(inherit).build()));
    }

    /**
     * True only for paths under C:\Users\ that are outside Public and outside the admin's own
     * profile, and only when an admin name is set. The current user's profile counts as "other"
     * here. Example with admin "Admin": C:\Users\Bob\x.jar is true, C:\Users\Admin\x.jar is false,
     * and D:\x.jar is false.
     */
    private static boolean isOtherUserPrivatePath(Path path, String adminUser) {
        String normalized = path.toAbsolutePath().normalize().toString().replace('/', '\\').toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("c:\\users\\")) {
            return false;
        }
        if (normalized.startsWith("c:\\users\\public\\")) {
            return false;
        }
        String adminPrefix = ("c:\\users\\" + trim(adminUser) + "\\").toLowerCase(Locale.ROOT);
        return !trim(adminUser).isEmpty() && !normalized.startsWith(adminPrefix);
    }

    /**
     * The root becomes "." and separators become '/', so the same tree gives the same fingerprint
     * lines regardless of separator style.
     */
    private static String relativeForFingerprint(Path root, Path path) {
        if (root.equals(path)) {
            return ".";
        }
        return root.relativize(path).toString().replace('\\', '/');
    }

    /**
     * Treats null as the empty string, so callers can test isEmpty without a null check.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A value type used by calculateDirectorySnapshot. A null fingerprint is stored as "", and
     * equality needs all three fields to match.
     */
    public static class DirectorySnapshot {
        public final String fingerprint;
        public final long entryCount;
        public final long size;

        /**
         * Stores the checksum as its decimal string, so it equals a snapshot built from the same
         * number as text.
         */
        public DirectorySnapshot(long checksum, long entryCount, long size) {
            this(String.valueOf(checksum), entryCount, size);
        }

        public DirectorySnapshot(String fingerprint, long entryCount, long size) {
            this.fingerprint = fingerprint == null ? "" : fingerprint;
            this.entryCount = entryCount;
            this.size = size;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DirectorySnapshot that)) {
                return false;
            }
            return entryCount == that.entryCount && size == that.size && Objects.equals(fingerprint, that.fingerprint);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fingerprint, entryCount, size);
        }
    }

    /**
     * The mode is normalized in the constructor, so any value other than "crc" is stored as
     * "metadata". An empty error means success. Equality includes mode and error, so snapshots
     * taken in different modes never compare equal.
     */
    public static class SaveFolderSnapshot {
        public final String mode;
        public final boolean exists;
        public final long entryCount;
        public final long totalSize;
        public final String fingerprint;
        public final String error;

        public SaveFolderSnapshot(String mode, boolean exists, long entryCount, long totalSize,
                                  String fingerprint, String error) {
            this.mode = v2SaveFolderService.normalizeCompareMode(mode);
            this.exists = exists;
            this.entryCount = entryCount;
            this.totalSize = totalSize;
            this.fingerprint = fingerprint == null ? "" : fingerprint;
            this.error = error == null ? "" : error;
        }

        public static SaveFolderSnapshot success(String mode, boolean exists, long entryCount, long totalSize,
                                                 String fingerprint) {
            return new SaveFolderSnapshot(mode, exists, entryCount, totalSize, fingerprint, "");
        }

        /**
         * Failures report exists=false, zero counts and an empty fingerprint, and always carry a
         * non-blank error.
         */
        public static SaveFolderSnapshot failed(String mode, String error) {
            String message = error == null || error.isBlank() ? "неизвестная ошибка snapshot" : error;
            return new SaveFolderSnapshot(mode, false, 0, 0, "", message);
        }

        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            json.put("mode", mode);
            json.put("exists", exists);
            json.put("entryCount", entryCount);
            json.put("totalSize", totalSize);
            json.put("fingerprint", fingerprint);
            json.put("error", error);
            return json;
        }

        /**
         * Fails if the text is not a JSON object. A missing exists field reads as false, missing
         * counts read as 0, and a missing mode falls back to fallbackMode.
         */
        public static SaveFolderSnapshot fromJson(String json, String fallbackMode) throws Exception {
            JSONObject object = (JSONObject) new JSONParser().parse(json);
            return new SaveFolderSnapshot(
                    object.get("mode") == null ? fallbackMode : object.get("mode").toString(),
                    Boolean.parseBoolean(String.valueOf(object.get("exists"))),
                    parseLong(object.get("entryCount")),
                    parseLong(object.get("totalSize")),
                    object.get("fingerprint") == null ? "" : object.get("fingerprint").toString(),
                    object.get("error") == null ? "" : object.get("error").toString()
            );
        }

        /**
         * Accepts JSON numbers, null (as 0) or numeric text. Any other text throws
         * NumberFormatException.
         */
        private static long parseLong(Object value) {
            if (value instanceof Number number) {
                return number.longValue();
            }
            if (value == null) {
                return 0L;
            }
            return Long.parseLong(value.toString());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SaveFolderSnapshot that)) {
                return false;
            }
            return exists == that.exists
                    && entryCount == that.entryCount
                    && totalSize == that.totalSize
                    && Objects.equals(mode, that.mode)
                    && Objects.equals(fingerprint, that.fingerprint)
                    && Objects.equals(error, that.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, exists, entryCount, totalSize, fingerprint, error);
        }
    }

    /**
     * Pairs the shadow target with the sync outcome; error is null on success.
     */
    public static class BackupResult {
        public final boolean success;
        public final Path targetPath;
        public final boolean usedFallback;
        public final SyncResult syncResult;
        public final String error;

        private BackupResult(boolean success, Path targetPath, boolean usedFallback,
                             SyncResult syncResult, String error) {
            this.success = success;
            this.targetPath = targetPath;
            this.usedFallback = usedFallback;
            this.syncResult = syncResult;
            this.error = error;
        }

        public static BackupResult success(Path targetPath, boolean usedFallback, SyncResult syncResult) {
            return new BackupResult(true, targetPath, usedFallback, syncResult, null);
        }

        public static BackupResult failed(Path targetPath, SyncResult syncResult, String error) {
            return new BackupResult(false, targetPath, false, syncResult, error);
        }
    }

    /**
     * Keeps the last counter reading and the time it last changed. Unreadable counters (null)
     * clear the previous reading and count as progress.
     */
    static final class ProcessIoWatchdog {
        private final long stallNanos;
        private ProcessIoSnapshot previous;
        private long lastProgressNanos;

        ProcessIoWatchdog(long stallNanos, long startedNanos) {
            this.stallNanos = stallNanos;
            this.lastProgressNanos = startedNanos;
        }

        /**
         * Returns true only when the reading equals the previous one and the idle time has reached
         * the limit. Example: limit 300 s, last change at t=10 s, same reading at t=310 s gives
         * 300 s idle, so true. Any changed reading resets the clock.
         */
        boolean observe(ProcessIoSnapshot current, long nowNanos) {
            if (current == null) {
                previous = null;
                lastProgressNanos = nowNanos;
                return false;
            }
            if (!current.equals(previous)) {
                previous = current;
                lastProgressNanos = nowNanos;
                return false;
            }
            return idleNanos(nowNanos) >= stallNanos;
        }

        long idleNanos(long nowNanos) {
            // Clamped at zero so a clock reading earlier than the last progress never yields a
            // negative idle time.
            return Math.max(0, nowNanos - lastProgressNanos);
        }
    }

    /**
     * Record equality over all six counters is what the watchdog uses to decide whether any I/O
     * happened. toString feeds the heartbeat log.
     */
    record ProcessIoSnapshot(
            long readOperations,
            long writeOperations,
            long otherOperations,
            long readBytes,
            long writeBytes,
            long otherBytes) {
        @Override
        public String toString() {
            return "readOps=" + readOperations + ", writeOps=" + writeOperations
                    + ", otherOps=" + otherOperations + ", readBytes=" + readBytes
                    + ", writeBytes=" + writeBytes + ", otherBytes=" + otherBytes;
        }
    }

    public static class SyncResult {
        /**
         * Stays -1 until a run finishes, so an unset result counts as failed.
         */
        public int exitCode = -1;
        public LocalDateTime startTime;
        public LocalDateTime endTime;
        public String error;

        public boolean isSuccess() {
            // Robocopy exit codes 0 to 7 report copies or differences without failures, and 8 or
            // higher report failures.
            return exitCode >= 0 && exitCode <= 7;
        }

        public String reportOK() {
            return String.format("Бэкап сейвов Robocopy завершен. Код: %d, Длительность: %d мин",
                    exitCode, durationMinutes());
        }

        /**
         * The error text can be null here on direct runs; it prints as "null".
         */
        public String reportError() {
            return String.format("Бэкап сейвов Robocopy провален. Код: %d, Длительность: %d мин, Ошибка: %s",
                    exitCode, durationMinutes(), error);
        }

        /**
         * Times are written as ISO strings, and "" stands for a missing value; fromJson reads ""
         * back as null.
         */
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            json.put("exitCode", exitCode);
            json.put("startTime", startTime == null ? "" : startTime.toString());
            json.put("endTime", endTime == null ? "" : endTime.toString());
            json.put("error", error == null ? "" : error);
            return json;
        }

        /**
         * exitCode may be a JSON number or numeric text. If it is missing, "null" is parsed and
         * throws NumberFormatException. Blank times become null, and a missing error becomes "".
         */
        public static SyncResult fromJson(String jsonText) throws Exception {
            Object parsed = new JSONParser().parse(jsonText);
            if (!(parsed instanceof JSONObject json)) {
                throw new IOException("результат административного бэкапа не является JSON-объектом");
            }
            SyncResult result = new SyncResult();
            Object exitCode = json.get("exitCode");
            result.exitCode = exitCode instanceof Number ? ((Number) exitCode).intValue()
                    : Integer.parseInt(String.valueOf(exitCode));
            String startTime = json.get("startTime") == null ? "" : json.get("startTime").toString();
            String endTime = json.get("endTime") == null ? "" : json.get("endTime").toString();
            result.startTime = startTime.isBlank() ? null : LocalDateTime.parse(startTime);
            result.endTime = endTime.isBlank() ? null : LocalDateTime.parse(endTime);
            result.error = json.get("error") == null ? "" : json.get("error").toString();
            return result;
        }

        /**
         * Truncated to whole minutes, so a 90-second run reports 1. It is 0 when either time is
         * missing.
         */
        private long durationMinutes() {
            if (startTime == null || endTime == null) {
                return 0;
            }
            return Duration.between(startTime, endTime).toMinutes();
        }
    }
}
