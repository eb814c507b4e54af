import java.io.File;
import java.util.List;

/**
 * SKELETON: to be completed.
 */
public class v2BotCheckData {
    public long checkSum;

    public v2BotCheckData(File dir, List<String> excludeFiles) {
    }
}
