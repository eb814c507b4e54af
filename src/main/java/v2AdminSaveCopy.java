/*
 * Runs a folder sync from the command line and reports its outcome as JSON in a result file. It
 * first writes a "started" marker so a caller can tell the process began. It then calls
 * syncFolders with true as the third argument. The result goes to a ".tmp" sibling that is moved
 * over the output path, so readers never see a half-written file.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class v2AdminSaveCopy {
    public static void main(String[] args) {
        Path source = argumentPath(args, "--source=");
        Path target = argumentPath(args, "--target=");
        Path started = argumentPath(args, "--started=");
        Path out = argumentPath(args, "--out=");
        // Without both the marker and output paths there is nowhere to report to, so the process
        // exits silently.
        if (started == null || out == null) {
            return;
        }
        v2SaveFolderService.SyncResult result = new v2SaveFolderService.SyncResult();
        try {
            createParent(started);
            createParent(out);
            Files.writeString(started, "started", StandardCharsets.US_ASCII);
            if (source == null || target == null) {
                throw new IllegalArgumentException("не указаны source или target административного бэкапа");
            }
            result = v2SaveFolderService.syncFolders(source.toString(), target.toString(), true);
        } catch (Exception e) {
            // Any failure, including a missing source or target, gives exitCode -1. The error is
            // the exception message or, when that is null, its simple class name.
            result.exitCode = -1;
            result.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        try {
            Path tmp = Paths.get(out.toString() + ".tmp");
            Files.writeString(tmp, result.toJsonObject().toJSONString(), StandardCharsets.UTF_8);
            Files.move(tmp, out, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * The first argument with the prefix wins: "--out=r.json" gives r.json. Returns null when no
     * argument matches.
     */
    private static Path argumentPath(String[] args, String prefix) {
        for (String arg : args) {
            if (arg.startsWith(prefix)) {
                return Paths.get(arg.substring(prefix.length()));
            }
        }
        return null;
    }

    private static void createParent(Path path) throws Exception {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }
}
