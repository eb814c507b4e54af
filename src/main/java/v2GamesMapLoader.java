import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.parser.JSONParser;

/**
 * The server's save gGuid map: for each game's gGuid (16 hex characters) the names the game goes
 * by in game libraries, e.g. {"0123456789abcdef": ["Game One", "Game One Deluxe"]}. It comes in
 * #save_guid_aliases_answer and in the saves doctor's #session_answer ("saveGuidMap").
 */
public class v2GamesMapLoader {

    /**
     * Reads the raw JSON value of "saveGuidMap": a JSON object (or its text) whose values are
     * arrays of names or a single name. Null gives an empty map; anything else that is not an
     * object throws IllegalArgumentException. Keys are looked up ignoring case; blank keys and
     * names are dropped.
     */
    public static Map<String, Set<String>> parseSaveGuidMap(Object json) {
        Map<String, Set<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (json == null) {
            return result;
        }
        Object value = json;
        if (value instanceof String text) {
            try {
                value = new JSONParser().parse(text);
            } catch (Exception e) {
                throw new IllegalArgumentException("saveGuidMap не является JSON: " + e.getMessage(), e);
            }
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("saveGuidMap не является JSON-объектом");
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String gGuid = entry.getKey() == null ? "" : entry.getKey().toString().trim();
            if (gGuid.isEmpty()) {
                continue;
            }
            Set<String> names = result.computeIfAbsent(gGuid, k -> new LinkedHashSet<>());
            Object aliases = entry.getValue();
            if (aliases instanceof Collection<?> list) {
                for (Object alias : list) {
                    addName(names, alias);
                }
            } else {
                addName(names, aliases);
            }
        }
        return result;
    }

    private static void addName(Set<String> names, Object alias) {
        String name = alias == null ? "" : alias.toString().trim();
        if (!name.isEmpty()) {
            names.add(name);
        }
    }

    /**
     * The game that already has this gGuid, else the first game (in the set's order) whose name is
     * one of the gGuid's names in the map, compared trimmed and ignoring case. Null when games is
     * null, the gGuid is blank or nothing matches.
     */
    public static v2GameInfo findGameByGuidOrAliases(TreeSet<v2GameInfo> games, String gGuid, Map<String, Set<String>> aliases) {
        if (games == null || gGuid == null || gGuid.trim().isEmpty()) {
            return null;
        }
        String key = gGuid.trim();
        for (v2GameInfo game : games) {
            if (game.gGuid != null && game.gGuid.trim().equalsIgnoreCase(key)) {
                return game;
            }
        }
        Set<String> names = aliases == null ? null : aliases.get(key);
        if (names == null || names.isEmpty()) {
            return null;
        }
        for (v2GameInfo game : games) {
            if (game.gName == null) {
                continue;
            }
            for (String name : names) {
                if (game.gName.trim().equalsIgnoreCase(name.trim())) {
                    return game;
                }
            }
        }
        return null;
    }
}
