import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * SKELETON: to be completed.
 */
public class v2GamesMapLoader {
    public static Map<String, Set<String>> parseSaveGuidMap(Object json) {
        return Map.of();
    }

    public static v2GameInfo findGameByGuidOrAliases(TreeSet<v2GameInfo> games, String gGuid, Map<String, Set<String>> aliases) {
        return null;
    }
}
