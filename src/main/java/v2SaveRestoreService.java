/*
 * Restores a save folder from a ZIP archive, either downloaded from storage or passed in as bytes.
 * The archive is first unpacked into a staging directory. Next, the current target may be copied
 * into a backup directory. Then the target is replaced with the staged contents, through elevated
 * folder sync for admin save paths and through direct file operations otherwise. If the target has
 * already started to change when a step fails, the backup is copied back. The staging directory is
 * removed in every case, and failures come back as a RestoreResult rather than as an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class v2SaveRestoreService {
    /**
     * Any failure, in the download or in the restore, becomes a failed result whose message names
     * the bucket and object.
     */
    public RestoreResult restoreZipObject(MinioStorageService storage, String bucketName, String objectName,
                                          Path target, boolean backupExistingTarget, Path backupDir,
                                          v2Settings settings) {
        try {
            byte[] zip = storage.downloadZipObjectWithRetry(bucketName, objectName);
            return restoreZipBytes(target, zip, backupExistingTarget, backupDir, settings);
        } catch (Exception e) {
            return RestoreResult.failed("не удалось скачать или восстановить ZIP-объект " + bucketName + "/" + objectName, e);
        }
    }

    /**
     * The archive is unpacked before the backup and before the target is touched. A corrupt or
     * unsafe ZIP therefore fails while both the target and the existing backup directory are still
     * intact.
     */
    public RestoreResult restoreZipBytes(Path target, byte[] zip, boolean backupExistingTarget, Path backupDir,
                                         v2Settings settings) {
        Path staging = null;
        // Decides in the catch block whether a rollback from the backup is needed.
        boolean targetReplacementStarted = false;
        boolean adminTarget = false;

        try {
            if (target == null) {
                throw new IllegalArgumentException("целевая папка восстановления не указана");
            }
            if (zip == null) {
                throw new IllegalArgumentException("ZIP для восстановления не указан");
            }

            // Normalizing first gives isAdminSavePath, getParent and the result message the same
            // absolute form, even for a relative target.
            target = target.toAbsolutePath().normalize();
            adminTarget = v2SaveFolderService.isAdminSavePath(target, settings);
            Path parent = target.getParent();
            // Admin targets are written only through the elevated sync, so their parent is not
            // created here.
            if (!adminTarget && parent != null) {
                Files.createDirectories(parent);
            }

            if (adminTarget) {
                staging = v2Utils.createPublicTempPath("yaeye-save-restore-" + UUID.randomUUID());
                Files.createDirectories(staging);
            } else {
                // A target with no parent, such as a filesystem root, falls back to the default
                // temp directory.
                staging = parent == null ? Files.createTempDirectory(".save-restore-") : Files.createTempDirectory(parent, ".save-restore-");
            }
            extractZipToStaging(zip, staging);

            // A missing backupDir is rejected before anything is copied, so the rollback below can
            // rely on it.
            if (backupExistingTarget) {
                if (backupDir == null) {
                    throw new IllegalArgumentException("папка бэкапа обязательна при включенном бэкапе целевой папки");
                }
                backupTarget(target, backupDir.toAbsolutePath().normalize(), adminTarget, settings);
            }

            if (adminTarget) {
                // Set before the sync, because a sync that fails partway may already have changed
                // the target.
                targetReplacementStarted = true;
                v2SaveFolderService.SyncResult syncResult = v2SaveFolderService.syncFoldersElevated(staging.toString(), target.toString(), settings.adminUser.trim(), false);
                if (!syncResult.isSuccess()) {
                    throw new IOException("не удалось записать сейвы в админскую папку: " + syncResult.reportError());
                }
            } else {
                if (Files.exists(target)) {
                    // This is set before the delete, as a delete that fails halfway has already
                    // changed the target. If there was no target, a failed copy does not trigger
                    // a rollback.
                    targetReplacementStarted = true;
                    deletePath(target);
                }
                // The target directory is created even when the archive holds no entries, so an
                // empty ZIP leaves an empty folder.
                FileUtils.forceMkdir(target.toFile());
                FileUtils.copyDirectory(staging.toFile(), target.toFile());
            }

            return RestoreResult.success(target, backupDir);
        } catch (Exception e) {
            // A rollback error is attached as suppressed, so the original cause stays the primary
            // exception.
            if (targetReplacementStarted && backupExistingTarget && backupDir != null) {
                try {
                    restoreBackup(target, backupDir.toAbsolutePath().normalize(), adminTarget, settings);
                } catch (Exception restoreError) {
                    e.addSuppressed(restoreError);
                }
            }
            return RestoreResult.failed("не удалось восстановить ZIP сейвов в " + target, e);
        } finally {
            // A failed cleanup is only logged, so it never turns a successful restore into a
            // failure.
            if (staging != null) {
                try { FileUtils.deleteDirectory(staging.toFile()); } catch (IOException e) {
                    v2Loger.message(v2Message.newError("не удалось удалить временную папку восстановления " + staging, e));
                }
            }
        }
    }

    /**
     * Writing files into a directory changes its modification time. Directory times are therefore
     * collected and applied only after every entry has been written.
     */
    private void extractZipToStaging(byte[] zip, Path staging) throws IOException {
        Map<Path, FileTime> directoryLastModifiedTimes = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = normalizeZipEntryName(entry.getName());
                // A name that is blank after normalization, for example only spaces, is skipped.
                if (entryName.isEmpty()) {
                    zis.closeEntry();
                    continue;
                }
                Path outputPath = staging.resolve(entryName).normalize();
                // Rejects entries that escape staging. With staging /tmp/s, the entry "../x"
                // resolves to /tmp/x, which does not start with /tmp/s.
                if (!outputPath.startsWith(staging)) {
                    throw new IOException("ZIP содержит небезопасный путь: " + entry.getName());
                }
                // The raw-name checks also catch directory entries written with a trailing
                // backslash, which isDirectory alone does not recognize.
                if (entry.isDirectory() || entry.getName().endsWith("\\") || entry.getName().endsWith("/")) {
                    Files.createDirectories(outputPath);
                    if (entry.getLastModifiedTime() != null) {
                        directoryLastModifiedTimes.put(outputPath, entry.getLastModifiedTime());
                    }
                } else {
                    Path parent = outputPath.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    // If the archive holds duplicate names, the later entry overwrites the earlier
                    // file.
                    Files.copy(zis, outputPath, StandardCopyOption.REPLACE_EXISTING);
                    if (entry.getLastModifiedTime() != null) {
                        Files.setLastModifiedTime(outputPath, entry.getLastModifiedTime());
                    }
                }
                zis.closeEntry();
            }
        }
        for (Map.Entry<Path, FileTime> directory : directoryLastModifiedTimes.entrySet()) {
            Files.setLastModifiedTime(directory.getKey(), directory.getValue());
        }
    }

    /**
     * Converts backslashes to slashes and trims the name; null becomes empty. Names starting with
     * "/" or a drive letter such as "C:" are rejected, so only relative paths reach resolve.
     */
    private String normalizeZipEntryName(String entryName) throws IOException {
        String normalized = entryName == null ? "" : entryName.replace('\\', '/').trim();
        if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*")) {
            throw new IOException("Bad ZIP path: " + entryName);
        }
        return normalized;
    }

    /**
     * The backup directory is cleared first, so it holds only the current target. When the target
     * does not exist, it is left empty.
     */
    private void backupTarget(Path target, Path backupDir, boolean adminTarget, v2Settings settings) throws IOException {
        if (Files.exists(backupDir)) {
            FileUtils.deleteDirectory(backupDir.toFile());
        }
        FileUtils.forceMkdir(backupDir.toFile());
        if (adminTarget) {
            v2SaveFolderService.SaveFolderSnapshot snapshot = v2SaveFolderService.calculateSnapshot(target.toString(), settings);
            // An admin target that cannot be inspected aborts the restore before the target is
            // changed.
            if (!snapshot.error.isEmpty()) {
                throw new IOException("не удалось проверить админскую папку перед бэкапом: " + snapshot.error);
            }
            if (!snapshot.exists) {
                return;
            }
            v2SaveFolderService.SyncResult syncResult = v2SaveFolderService.syncFoldersElevated(target.toString(), backupDir.toString(), settings.adminUser.trim(), true);
            if (!syncResult.isSuccess()) {
                throw new IOException("не удалось создать временный бэкап админской папки: " + syncResult.reportError());
            }
            return;
        }
        if (Files.exists(target)) {
            // A regular file at the target path is rejected and is not backed up.
            if (!Files.isDirectory(target)) {
                throw new IOException("цель восстановления не является папкой: " + target);
            }
            FileUtils.copyDirectory(target.toFile(), backupDir.toFile());
        }
    }

    /**
     * For a target that did not exist before the restore, the backup is empty, so the rollback
     * leaves an empty directory in its place.
     */
    private void restoreBackup(Path target, Path backupDir, boolean adminTarget, v2Settings settings) throws IOException {
        if (adminTarget) {
            v2SaveFolderService.SyncResult syncResult = v2SaveFolderService.syncFoldersElevated(backupDir.toString(), target.toString(), settings.adminUser.trim(), false);
            if (!syncResult.isSuccess()) {
                throw new IOException("не удалось вернуть временный бэкап в админскую папку: " + syncResult.reportError());
            }
            return;
        }
        if (Files.exists(target)) {
            deletePath(target);
        }
        FileUtils.forceMkdir(target.toFile());
        // A missing backup directory still leaves the target as a freshly created empty directory.
        if (Files.exists(backupDir) && Files.isDirectory(backupDir)) {
            FileUtils.copyDirectory(backupDir.toFile(), target.toFile());
        }
    }

    /**
     * Handles a target that is a whole directory tree as well as one that is a single file.
     */
    private void deletePath(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            FileUtils.deleteDirectory(path.toFile());
        } else {
            Files.deleteIfExists(path);
        }
    }

    /**
     * Failed results always carry null target and backupDir. Successful results carry the
     * backupDir that was passed in, even when no backup was made.
     */
    public static class RestoreResult {
        public final boolean success;
        public final Path target;
        public final Path backupDir;
        public final String message;
        public final Exception exception;

        private RestoreResult(boolean success, Path target, Path backupDir, String message, Exception exception) {
            this.success = success;
            this.target = target;
            this.backupDir = backupDir;
            this.message = message;
            this.exception = exception;
        }

        public static RestoreResult success(Path target, Path backupDir) {
            return new RestoreResult(true, target, backupDir, "успешно", null);
        }

        public static RestoreResult failed(String message, Exception exception) {
            return new RestoreResult(false, null, null, message, exception);
        }
    }
}
