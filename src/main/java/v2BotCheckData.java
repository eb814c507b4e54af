import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * The Updater's check data of the bot's folder: checkSum is the sum of the CRC32 of every file
 * under dir, as v2SaveFolderService sums a save folder. An excluded entry is a path relative to
 * dir with "/" separators (the check data's exclude lines): that file, or everything under that
 * folder, is left out.
 */
public class v2BotCheckData {
    public long checkSum;

    public v2BotCheckData(File dir, List<String> excludeFiles) throws IOException {
        Path root = dir.toPath();
        long[] sum = new long[]{0};
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path current, BasicFileAttributes attrs) {
                return current.equals(root) || !excluded(current) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (!excluded(file)) sum[0] += FileUtils.checksumCRC32(file.toFile());
                return FileVisitResult.CONTINUE;
            }

            private boolean excluded(Path path) {
                return excludeFiles.contains(root.relativize(path).toString().replace('\\', '/'));
            }
        });
        checkSum = sum[0];
    }
}
