import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32C;

import okhttp3.OkHttpClient;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MinioStorageService {

    private static final int MAX_UPLOAD_RETRIES = 3;
    private static final int MAX_DOWNLOAD_RETRIES = 3;
    private static final int MAX_MOVE_RETRIES = 3;
    private static final int MAX_LIST_RETRIES = 3;

    private final MinioClient minioClient;

    public MinioStorageService(v2Settings settings) {
        // callTimeout caps an entire request at 30 minutes, including large transfers. The read
        // and write timeouts limit how long a single socket operation may stall.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(15))
                .writeTimeout(Duration.ofMinutes(2))
                .readTimeout(Duration.ofMinutes(5))
                .callTimeout(Duration.ofMinutes(30))
                .build();
        this.minioClient = MinioClient.builder()
                .endpoint(settings.endpointS3)
                .credentials(settings.accessKeyS3, settings.secretKeyS3)
                .httpClient(httpClient)
                .build();
    }

    @Deprecated
    public static class FolderState {
        public String pendingFromSession;

        public FolderState(String pendingFromSession) {
            this.pendingFromSession = pendingFromSession;
        }
    }

    /**
     * The size is the byte count reported by the listing, taken at the time of the call.
     */
    public static class S3ObjectInfo {
        public final String bucketName;
        public final String objectName;
        public final long size;

        public S3ObjectInfo(String bucketName, String objectName, long size) {
            this.bucketName = bucketName;
            this.objectName = objectName;
            this.size = size;
        }
    }

    @Deprecated
    private String stateObjectName(String folderKey, String archiveKey) {
        // The state document sits next to the archive under the same prefix: folder "a" with key
        // "b" gives "a/b.json" beside "a/b.zip".
        return folderKey + "/" + archiveKey + ".json";
    }

    private String objectName(String folderKey, String archiveKey) {
        return folderKey + "/" + archiveKey + ".zip";
    }

    public List<S3ObjectInfo> listZipObjectsContaining(String bucketName, String keyPart) throws Exception {
        if (bucketName == null || bucketName.isEmpty()) {
            throw new IllegalArgumentException("бакет S3 не указан");
        }
        if (keyPart == null || keyPart.isEmpty()) {
            throw new IllegalArgumentException("строка поиска объекта S3 не указана");
        }
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                // The list is rebuilt on each attempt, so entries from a listing that failed part
                // way never carry over into the next try.
                List<S3ObjectInfo> result = new ArrayList<>();
                Iterable<Result<Item>> objects = minioClient.listObjects(
                        ListObjectsArgs.builder()
                                .bucket(bucketName)
                                .recursive(true)
                                .build()
                );
                for (Result<Item> object : objects) {
                    // get() can throw for a single bad entry, which discards the whole listing and
                    // starts a new attempt.
                    Item item = object.get();
                    String objectName = item.objectName();
                    // The whole bucket is listed recursively and filtered here. keyPart is matched
                    // case-sensitively anywhere in the name, while the ".zip" suffix is matched in
                    // any case.
                    if (objectName != null
                            && objectName.contains(keyPart)
                            && objectName.toLowerCase().endsWith(".zip")) {
                        result.add(new S3ObjectInfo(bucketName, objectName, item.size()));
                    }
                }
                return result;
            } catch (Exception e) {
                if (attempt >= MAX_LIST_RETRIES) {
                    throw e;
                }
                // The backoff grows linearly: 1 s after the first failure and 2 s after the
                // second. The third failure is thrown, so at most 3 s is spent sleeping.
                Thread.sleep(Duration.ofSeconds(attempt).toMillis());
            }
        }
    }

    public boolean zipObjectExistsWithRetry(String bucketName, String folderKey, String archiveKey) throws Exception {
        if (bucketName == null || bucketName.isEmpty()) {
            throw new IllegalArgumentException("бакет S3 не указан");
        }
        if (folderKey == null || folderKey.isEmpty()) {
            throw new IllegalArgumentException("ключ папки S3 не указан");
        }
        if (archiveKey == null || archiveKey.isEmpty()) {
            throw new IllegalArgumentException("ключ архива S3 не указан");
        }
        String objectName = objectName(folderKey, archiveKey);
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                minioClient.statObject(
                        StatObjectArgs.builder()
                                .bucket(bucketName)
                                .object(objectName)
                                .build()
                );
                return true;
            } catch (ErrorResponseException e) {
                String code = e.errorResponse().code();
                // A missing object is a definite answer, so false is returned at once without
                // retrying. Any other error code is retried, and after the last attempt it is
                // thrown to the caller.
                if ("NoSuchKey".equals(code) || "NoSuchObject".equals(code)) {
                    return false;
                }
                // These existence, match, copy and remove loops share MAX_UPLOAD_RETRIES as their
                // attempt limit.
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
            } catch (Exception e) {
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
            }
            Thread.sleep(Duration.ofSeconds(attempt).toMillis());
        }
    }

    public boolean zipObjectMatchesWithRetry(String bucketName,
                                             String folderKey,
                                             String archiveKey,
                                             long expectedSize,
                                             String expectedCrc32c) throws Exception {
        if (bucketName == null || bucketName.isEmpty()) {
            throw new IllegalArgumentException("бакет S3 не указан");
        }
        if (folderKey == null || folderKey.isEmpty()) {
            throw new IllegalArgumentException("ключ папки S3 не указан");
        }
        if (archiveKey == null || archiveKey.isEmpty()) {
            throw new IllegalArgumentException("ключ архива S3 не указан");
        }
        return zipObjectMatchesWithRetry(bucketName,
                objectName(folderKey, archiveKey),
                expectedSize,
                expectedCrc32c);
    }

    public boolean zipObjectMatchesWithRetry(String bucketName,
                                             String objectName,
                                             long expectedSize,
                                             String expectedCrc32c) throws Exception {
        validateBucketAndObject(bucketName, objectName);
        if (expectedSize < 0) {
            throw new IllegalArgumentException("ожидаемый размер S3-объекта некорректен");
        }
        if (expectedCrc32c == null || expectedCrc32c.trim().isEmpty()) {
            throw new IllegalArgumentException("ожидаемый CRC32C S3-объекта не указан");
        }
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                StatObjectResponse stat = minioClient.statObject(
                        StatObjectArgs.builder()
                                .bucket(bucketName)
                                .object(objectName)
                                .build()
                );
                // The size is checked first; a size mismatch returns false without looking at the
                // metadata.
                if (stat.size() != expectedSize) {
                    return false;
                }
                String actualCrc32c = metadataValue(stat.userMetadata(), "crc32c");
                // Missing crc32c metadata counts as no match. Only the expected value is trimmed,
                // and case is ignored because uploads write the hex in uppercase.
                return actualCrc32c != null
                        && actualCrc32c.equalsIgnoreCase(expectedCrc32c.trim());
            } catch (ErrorResponseException e) {
                String code = e.errorResponse().code();
                if ("NoSuchKey".equals(code) || "NoSuchObject".equals(code)) {
                    return false;
                }
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
            } catch (Exception e) {
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
            }
            Thread.sleep(Duration.ofSeconds(attempt).toMillis());
        }
    }

    public boolean objectExistsWithRetry(String bucketName, String objectName) throws Exception {
        validateBucketAndObject(bucketName, objectName);
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                minioClient.statObject(
                        StatObjectArgs.builder()
                                .bucket(bucketName)
                                .object(objectName)
                                .build()
                );
                return true;
            } catch (ErrorResponseException e) {
                String code = e.errorResponse().code();
                if ("NoSuchKey".equals(code) || "NoSuchObject".equals(code)) {
                    return false;
                }
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
            } catch (Exception e) {
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
            }
            Thread.sleep(Duration.ofSeconds(attempt).toMillis());
        }
    }

    public void copyObjectWithRetry(String sourceBucket,
                                    String sourceKey,
                                    String targetBucket,
                                    String targetKey) throws Exception {
        validateBucketAndObject(sourceBucket, sourceKey);
        validateBucketAndObject(targetBucket, targetKey);
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                minioClient.copyObject(
                        CopyObjectArgs.builder()
                                .bucket(targetBucket)
                                .object(targetKey)
                                .source(CopySource.builder()
                                        .bucket(sourceBucket)
                                        .object(sourceKey)
                                        .build())
                                .build()
                );
                return;
            } catch (Exception e) {
                // Every failure is retried, including a missing source object, until the attempt
                // limit is reached.
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
                Thread.sleep(Duration.ofSeconds(attempt).toMillis());
            }
        }
    }

    public void removeObjectWithRetry(String bucketName, String objectName) throws Exception {
        validateBucketAndObject(bucketName, objectName);
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                minioClient.removeObject(
                        RemoveObjectArgs.builder()
                                .bucket(bucketName)
                                .object(objectName)
                                .build()
                );
                return;
            } catch (ErrorResponseException e) {
                String code = e.errorResponse().code();
                // A missing object counts as already removed, so repeating this call on the same
                // name succeeds.
                if ("NoSuchKey".equals(code) || "NoSuchObject".equals(code)) {
                    return;
                }
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
            } catch (Exception e) {
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
            }
            Thread.sleep(Duration.ofSeconds(attempt).toMillis());
        }
    }

    private void validateBucketAndObject(String bucketName, String objectName) {
        // Empty names are rejected just like null ones, so no request is ever sent without a
        // bucket or key.
        if (bucketName == null || bucketName.isEmpty()) {
            throw new IllegalArgumentException("бакет S3 не указан");
        }
        if (objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("имя объекта S3 не указано");
        }
    }

    // Looks up a user metadata value by plain or "x-amz-meta-" prefixed key, falling back to a case-insensitive match.
    private String metadataValue(Map<String, String> metadata, String key) {
        // A null map or key yields null rather than an exception.
        if (metadata == null || key == null) {
            return null;
        }
        // Exact keys are tried before the scan, so they win over an entry that matches only when
        // case is ignored.
        String direct = metadata.get(key);
        if (direct != null) {
            return direct;
        }
        String prefixed = metadata.get("x-amz-meta-" + key);
        if (prefixed != null) {
            return prefixed;
        }
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            String entryKey = entry.getKey();
            if (entryKey == null) {
                continue;
            }
            if (entryKey.equalsIgnoreCase(key)
                    || entryKey.equalsIgnoreCase("x-amz-meta-" + key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Deprecated
    private String tmpObjectNameForSession(String gamerId, String archiveKey, String sessionGuid) {
        // With gamerId "g", archiveKey "save" and sessionGuid "s1", this gives "g/save_tmp_s1.zip"
        // in the same folder as the final archive.
        return objectName(gamerId, archiveKey + "_tmp_" + sessionGuid);
    }

    @Deprecated
    private FolderState readFolderState(String folderKey, String archiveKey) throws Exception {
        String objectName = stateObjectName(folderKey, archiveKey);
        try {
            try (InputStream in = minioClient.getObject(
                    GetObjectArgs.builder()
                            .bucket("perm")
                            .object(objectName)
                            .build())) {
                JSONParser parser = new JSONParser();
                // The state document must be a JSON object at the top level, and
                // "pending_from_session" must be a string when it is present.
                JSONObject json = (JSONObject) parser.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                String pending = (String) json.get("pending_from_session");
                return new FolderState(pending);
            }
        } catch (ErrorResponseException e) {
            // Only "NoSuchKey" counts as a missing state object, which is read as having no
            // pending session. Any other error is passed on.
            if ("NoSuchKey".equals(e.errorResponse().code())) {
                return new FolderState(null);
            }
            throw e;
        } catch (ParseException e) {
            throw new IOException("не удалось разобрать JSON состояния для " + objectName, e);
        }
    }

    @Deprecated
    private void writeFolderState(String folderKey, String archiveKey, FolderState state) throws Exception {
        String objectName = stateObjectName(folderKey, archiveKey);
        JSONObject json = new JSONObject();
        // A null marker is left out of the JSON, and readFolderState then reads it back as null.
        if (state.pendingFromSession != null) {
            json.put("pending_from_session", state.pendingFromSession);
        }
        byte[] data = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
            // The length is known from the byte array, so -1 lets the client choose the part size.
            minioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket("perm")
                            .object(objectName)
                            .contentType("application/json")
                            .stream(bais, data.length, -1)
                            .build()
            );
        }
    }

    @Deprecated
    public void setPendingFromSession(String gamerId, String archiveKey, String sessionGuid) throws Exception {
        FolderState state = readFolderState(gamerId, archiveKey);
        state.pendingFromSession = tmpObjectNameForSession(gamerId, archiveKey, sessionGuid);
        writeFolderState(gamerId, archiveKey, state);
    }

    @Deprecated
    public void clearPendingFromSession(String gamerId, String archiveKey) throws Exception {
        FolderState state = readFolderState(gamerId, archiveKey);
        state.pendingFromSession = null;
        writeFolderState(gamerId, archiveKey, state);
    }

    public void uploadZipWithRetry(String bucketName, String folderKey, String archiveKey, Path zipPath) throws Exception {
        String objectName = objectName(folderKey, archiveKey);
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                // The checksum is recomputed on every attempt, so the stored metadata always
                // describes the bytes of the file read during that attempt.
                long crc = computeCrc32c(zipPath);
                // Long.toHexString pads nothing, so a CRC of 0x0A1B2C3D is stored as "A1B2C3D".
                // Readers compare the strings case-insensitively and never as fixed-width values.
                String crcHex = Long.toHexString(crc).toUpperCase();
                minioClient.uploadObject(
                        UploadObjectArgs.builder()
                                .bucket(bucketName)
                                .object(objectName)
                                .filename(zipPath.toString())
                                .contentType("application/zip")
                                .userMetadata(Map.of("crc32c", crcHex))
                                .build()
                );
                return;
            } catch (Exception e) {
                if (attempt >= MAX_UPLOAD_RETRIES) {
                    throw e;
                }
                Thread.sleep(Duration.ofSeconds(attempt).toMillis());
            }
        }
    }

    public byte[] downloadZipWithRetry(String bucketName, String folderKey, String archiveKey) throws Exception {
        String objectName = folderKey + "/" + archiveKey + ".zip";
        return downloadZipObjectWithRetry(bucketName, objectName);
    }

    public byte[] downloadZipObjectWithRetry(String bucketName, String objectName) throws Exception {
        if (objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("имя ZIP-объекта не указано");
        }
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                StatObjectResponse stat = minioClient.statObject(
                        StatObjectArgs.builder()
                                .bucket(bucketName)
                                .object(objectName)
                                .build()
                );
                String expectedCrcHex = null;
                if (stat.userMetadata() != null) {
                    // Only the exact keys "crc32c" and "x-amz-meta-crc32c" are checked here; the
                    // case-insensitive lookup in metadataValue is not used.
                    expectedCrcHex = stat.userMetadata().get("crc32c");
                    if (expectedCrcHex == null) {
                        expectedCrcHex = stat.userMetadata().get("x-amz-meta-crc32c");
                    }
                }
                byte[] data = downloadObject(bucketName, objectName);
                // If the object carries no crc32c metadata, the bytes are returned without any
                // integrity check.
                if (expectedCrcHex != null) {
                    long actualCrc = computeCrc32c(data);
                    String actualCrcHex = Long.toHexString(actualCrc).toUpperCase();
                    // A mismatch throws inside the try, so it is retried like a network error and
                    // the object is downloaded again, up to MAX_DOWNLOAD_RETRIES times in total.
                    // Both sides use the same uppercase hex form without leading zeros.
                    if (!expectedCrcHex.equalsIgnoreCase(actualCrcHex)) {
                        throw new IOException("CRC32C не совпало для объекта " + objectName);
                    }
                }
                return data;
            } catch (Exception e) {
                if (attempt >= MAX_DOWNLOAD_RETRIES) {
                    throw e;
                }
                Thread.sleep(Duration.ofSeconds(attempt).toMillis());
            }
        }
    }

    @Deprecated
    public void moveFromTmpToPermWithRetry(String sessionGuid, String gamerId, String archiveKey) throws Exception {
        String srcObject = objectName(sessionGuid, archiveKey);
        String dstObject = objectName(gamerId, archiveKey);
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                // The source is sessionGuid's folder in the "tmp" bucket and the destination is
                // gamerId's folder in "perm", both under the same archive key.
                minioClient.copyObject(
                        CopyObjectArgs.builder()
                                .bucket("perm")
                                .object(dstObject)
                                .source(CopySource.builder()
                                        .bucket("tmp")
                                        .object(srcObject)
                                        .build())
                                .build()
                );
                // If the remove fails after the copy has succeeded, the next attempt copies the
                // same source again, overwriting the destination, and then retries the remove.
                minioClient.removeObject(
                        RemoveObjectArgs.builder()
                                .bucket("tmp")
                                .object(srcObject)
                                .build()
                );
                return;
            } catch (Exception e) {
                if (attempt >= MAX_MOVE_RETRIES) {
                    throw e;
                }
                Thread.sleep(Duration.ofSeconds(attempt).toMillis());
            }
        }
    }

    @Deprecated
    public void complexSave(String gamerId, String archiveKey, String sessionGuid, Path zipPath) throws Exception {
        String expectedTmpObject = tmpObjectNameForSession(gamerId, archiveKey, sessionGuid);
        FolderState stateBefore = readFolderState(gamerId, archiveKey);
        if (stateBefore.pendingFromSession == null || !expectedTmpObject.equals(stateBefore.pendingFromSession)) {
            v2Loger.message(v2Message.newMessage("pending_from_session не соответствует временному объекту perm/" + gamerId + "/" + archiveKey));
            return;
        }
        // The object name built here, archiveKey + "_tmp_" + sessionGuid under gamerId, must equal
        // expectedTmpObject, because the later checks, the copy and both removals all refer to
        // expectedTmpObject. With gamerId "g", archiveKey "save" and sessionGuid "s1", both give
        // "g/save_tmp_s1.zip".
        uploadZipWithRetry("perm", gamerId, archiveKey + "_tmp_" + sessionGuid, zipPath);
        // The state is read again after the upload because the pending marker may have changed
        // while it ran. If it no longer names this session's temporary object, the upload is
        // discarded and the final object is left untouched.
        FolderState stateAfter = readFolderState(gamerId, archiveKey);
        if (stateAfter.pendingFromSession == null || !expectedTmpObject.equals(stateAfter.pendingFromSession)) {
            try {
                minioClient.removeObject(
                        RemoveObjectArgs.builder()
                                .bucket("perm")
                                .object(expectedTmpObject)
                                .build()
                );
            } catch (ErrorResponseException e) {
                if (!"NoSuchKey".equals(e.errorResponse().code())) {
                    throw e;
                }
            }
            return;
        }
        // From here on, the pending marker stays set until clearPendingFromSession runs last, so
        // complexRead refuses to read while the final object is being replaced and cleaned up.
        // The copy replaces the final object in one step, so a failed copy leaves the old one.
        String finalObject = objectName(gamerId, archiveKey);
        minioClient.copyObject(
                CopyObjectArgs.builder()
                        .bucket("perm")
                        .object(finalObject)
                        .source(CopySource.builder()
                                .bucket("perm")
                                .object(expectedTmpObject)
                                .build())
                        .build()
        );
        minioClient.removeObject(
                RemoveObjectArgs.builder()
                        .bucket("perm")
                        .object(expectedTmpObject)
                        .build()
        );
        clearPendingFromSession(gamerId, archiveKey);
    }

    @Deprecated
    public byte[] complexRead(String gamerId, String archiveKey) throws Exception {
        FolderState state = readFolderState(gamerId, archiveKey);
        // An empty marker string is treated the same as no marker.
        if (state.pendingFromSession != null && !state.pendingFromSession.isEmpty()) {
            throw new IllegalStateException("Ожидается обновление (pending_from_session не пусто) perm/" + gamerId + "/" + archiveKey);
        }
        return downloadZipWithRetry("perm", gamerId, archiveKey);
    }

    @Deprecated
    public byte[] readOldVersion(String gamerId, String archiveKey) throws Exception {
        // Clearing the marker first means a complexSave that is still running for the old session
        // finds a mismatch at its second state check and deletes its own temporary upload instead
        // of replacing the final object.
        clearPendingFromSession(gamerId, archiveKey);
        return downloadZipWithRetry("perm", gamerId, archiveKey);
    }

    private long computeCrc32c(Path path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("путь к файлу для подсчета CRC32C не указан");
        }
        CRC32C crc = new CRC32C();
        try (InputStream in = Files.newInputStream(path)) {
            // The file is read in 64 KiB chunks, so it is never held in memory all at once.
            byte[] buffer = new byte[65536];
            int len;
            while ((len = in.read(buffer)) != -1) {
                crc.update(buffer, 0, len);
            }
        }
        // CRC32C is 32 bits, so the returned long always lies between 0 and 2^32-1.
        long value = crc.getValue();
        v2Loger.message(v2Message.newMessage("CRC32C для " + path + " = " + Long.toHexString(value).toUpperCase()));
        return value;
    }

    private long computeCrc32c(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("данные для подсчета CRC32C не указаны");
        }
        CRC32C crc = new CRC32C();
        crc.update(data);
        long value = crc.getValue();
        v2Loger.message(v2Message.newMessage("CRC32C = " + Long.toHexString(value).toUpperCase()));
        return value;
    }

    private byte[] downloadObject(String bucketName, String objectName) throws Exception {
        if (objectName == null) {
            throw new IllegalArgumentException("имя объекта для скачивания не указано");
        }
        try (InputStream in = minioClient.getObject(
                GetObjectArgs.builder()
                        .bucket(bucketName)
                        .object(objectName)
                        .build()
        )) {
            // The whole object is buffered in memory, so heap use grows with the object's size.
            // totalRead always equals result.length.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int read;
            long totalRead = 0L;
            while ((read = in.read(buf)) != -1) {
                baos.write(buf, 0, read);
                totalRead += read;
            }
            byte[] result = baos.toByteArray();
            v2Loger.message(v2Message.newMessage("Скачан объект " + objectName + " размером " + totalRead + " байт"));
            return result;
        }
    }

}
