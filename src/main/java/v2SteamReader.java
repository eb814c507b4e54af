import java.util.TreeSet;

/**
 * SKELETON: to be completed.
 */
public class v2SteamReader {
    public static TreeSet<v2GameInfo> getSteamGames(String dbPath) {
        return new TreeSet<>();
    }
}
