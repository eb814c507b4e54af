/*
 * Writes a JSON snapshot of a path to the file named by --out. Mode defaults to "metadata". With
 * --exists-only no calculation runs, and the snapshot reports only whether the path exists, with
 * zero counts and empty text. Any error becomes a failed snapshot that carries the mode and the
 * exception message.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class v2AdminSaveSnapshot {
    public static void main(String[] args) {
        String mode = "metadata";
        Path source = null;
        Path out = null;
        boolean existsOnly = false;
        // Unknown arguments are ignored; a repeated option keeps its last value.
        for (String arg : args) {
            if (arg.startsWith("--path=")) {
                source = Paths.get(arg.substring("--path=".length()));
            } else if (arg.startsWith("--mode=")) {
                mode = arg.substring("--mode=".length());
            } else if (arg.startsWith("--out=")) {
                out = Paths.get(arg.substring("--out=".length()));
            } else if (arg.equals("--exists-only")) {
                existsOnly = true;
            }
        }
        v2SaveFolderService.SaveFolderSnapshot snapshot;
        try {
            if (out == null) {
                throw new IllegalArgumentException("не указан путь временного файла результата");
            }
            if (existsOnly) {
                if (source == null) {
                    throw new IllegalArgumentException("не указан проверяемый путь");
                }
                snapshot = v2SaveFolderService.SaveFolderSnapshot.success(mode, Files.exists(source), 0L, 0L, "");
            } else {
                snapshot = v2SaveFolderService.calculateSnapshot(source, mode);
            }
        } catch (Exception e) {
            // When out is null this failed snapshot is built but never written, because the check
            // below returns first.
            snapshot = v2SaveFolderService.SaveFolderSnapshot.failed(mode, e.getMessage());
        }
        try {
            if (out == null) {
                return;
            }
            Path parent = out.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(out, snapshot.toJsonObject().toJSONString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // If the first write fails, a second write tries to replace it with a failed snapshot
            // carrying the write error; errors there are dropped.
            try {
                if (out != null) {
                    v2SaveFolderService.SaveFolderSnapshot failed = v2SaveFolderService.SaveFolderSnapshot.failed(mode, e.getMessage());
                    Files.writeString(out, failed.toJsonObject().toJSONString(), StandardCharsets.UTF_8);
                }
            } catch (Exception ignored) {
            }
        }
    }

}
