/*
 * Lists the installed Steam games that have a known saves folder. getSteamGames finds the Steam
 * folder. installedApps then collects the library folders from libraryfolders.vdf and maps each
 * app id to its name through readManifest. Both kinds of file are parsed line by line with
 * KEY_VALUE and unescape. That map is joined with the steam mapping rows of the games database.
 * Every failure is logged and narrows the result instead of stopping it.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Steam games installed on this PC: Steam's folder (registry, else the default),
 * steamapps/libraryfolders.vdf for the library folders, and each library's appmanifest_*.acf for
 * the app id and name. A game is listed when UserGame.db (steam_saves_mappings) maps its app id to
 * a saves folder.
 */
public class v2SteamReader {
    private static final String STEAM_REG_KEY = "HKCU\\Software\\Valve\\Steam";
    private static final String STEAM_PATH_DEFAULT = "C:\\Program Files (x86)\\Steam";

    /**
     * One "key"  "value" line of Steam's KeyValues text; a value escapes \ and " with a backslash.
     */
    private static final Pattern KEY_VALUE = Pattern.compile("^\\s*\"([^\"]*)\"\\s+\"((?:[^\"\\\\]|\\\\.)*)\"\\s*$");

    /**
     * Never null, never throws: any failure is logged and gives the games found so far.
     */
    public static TreeSet<v2GameInfo> getSteamGames(String dbPath) {
        // The Steam folder is looked up again on every call.
        return getSteamGames(dbPath, steamPath());
    }

    /**
     * Takes the Steam folder as given instead of asking the registry.
     */
    static TreeSet<v2GameInfo> getSteamGames(String dbPath, String steamPath) {
        TreeSet<v2GameInfo> games = new TreeSet<>();
        try {
            // Without a steamapps folder there is no library to read, so the database is never
            // opened.
            if (!Files.isDirectory(Paths.get(steamPath, "steamapps"))) {
                v2Loger.message(v2Message.newMessage("Steam не найден: " + steamPath));
                return games;
            }
            Map<String, String> installed = installedApps(steamPath);
            v2Loger.message(v2Message.newMessage("Steam: " + steamPath + ", установлено приложений: " + installed.size()));
            // With no installed app, no mapping can match, so the database read is skipped.
            if (installed.isEmpty()) {
                return games;
            }

            // steam_id is in the gName slot of the mapping entries
            for (v2GameInfo mapping : v2GameFinder.readDBSteam(dbPath)) {
                // The id is trimmed to match the manifest's trimmed appid. A null id becomes ""
                // and finds nothing, as does any id that has no manifest.
                String appId = mapping.gName == null ? "" : mapping.gName.trim();
                String name = installed.get(appId);
                if (name == null) {
                    continue;
                }
                // Built from the manifest's name and the mapping row's sPath and enabled values.
                v2GameInfo game = new v2GameInfo(name, "", mapping.sPath, "", mapping.enabled);
                game.appId = appId;
                game.steam = true;
                games.add(game);
            }
        } catch (Exception e) {
            // An exception here keeps every game added before it.
            v2Loger.message(v2Message.newError("не получилось прочитать игры Steam", e));
        }
        return games;
    }

    /**
     * Steam's folder from the registry (SteamPath), or the default one when the registry can't be
     * read or names no Steam folder.
     */
    private static String steamPath() {
        try {
            // Any exception from the lookup or from trimming its result is logged and leads to the
            // default folder.
            String path = v2Utils.getRegValue(STEAM_REG_KEY, "SteamPath").trim();
            // A registry path without a steamapps folder falls back to the default with no log
            // entry.
            if (!path.isEmpty() && new File(path, "steamapps").isDirectory()) {
                return path;
            }
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm("не удалось прочитать путь к Steam из реестра", e));
        }
        return STEAM_PATH_DEFAULT;
    }

    /**
     * appid -> name of every appmanifest in every library folder.
     */
    private static Map<String, String> installedApps(String steamPath) {
        // The main Steam folder is always scanned as a library. The set keeps discovery order and
        // lists an equal path from the vdf only once.
        Set<Path> libraries = new LinkedHashSet<>();
        libraries.add(Paths.get(steamPath));
        Path libraryFolders = Paths.get(steamPath, "steamapps", "libraryfolders.vdf");
        try {
            // If the vdf can't be read, the main folder is still scanned.
            for (String line : Files.readAllLines(libraryFolders, StandardCharsets.UTF_8)) {
                Matcher m = KEY_VALUE.matcher(line);
                // Any "path" key counts, at any nesting depth, matched case-insensitively. The
                // line "path"  "D:\\Games" yields D:\\Games, which unescape turns into D:\Games.
                // Brace lines and lone keys do not match.
                if (m.matches() && m.group(1).equalsIgnoreCase("path")) {
                    libraries.add(Paths.get(unescape(m.group(2))));
                }
            }
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("не удалось прочитать " + libraryFolders, e));
        }

        // A later manifest with the same appid replaces the earlier name, so the library scanned
        // last wins.
        Map<String, String> apps = new LinkedHashMap<>();
        for (Path library : libraries) {
            Path steamapps = library.resolve("steamapps");
            // A listed folder without steamapps is skipped without a log entry.
            if (!Files.isDirectory(steamapps)) {
                continue;
            }
            // Only files named appmanifest_*.acf are read. A library that can't be listed is
            // logged, and the next one is tried.
            try (DirectoryStream<Path> manifests = Files.newDirectoryStream(steamapps, "appmanifest_*.acf")) {
                for (Path manifest : manifests) {
                    readManifest(manifest, apps);
                }
            } catch (IOException e) {
                v2Loger.message(v2Message.newError("не удалось прочитать библиотеку Steam " + steamapps, e));
            }
        }
        return apps;
    }

    private static void readManifest(Path manifest, Map<String, String> apps) {
        try {
            String appId = "";
            String name = "";
            for (String line : Files.readAllLines(manifest, StandardCharsets.UTF_8)) {
                Matcher m = KEY_VALUE.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                // the first appid and name are the app's own, nested blocks come later
                if (m.group(1).equalsIgnoreCase("appid") && appId.isEmpty()) {
                    appId = unescape(m.group(2)).trim();
                } else if (m.group(1).equalsIgnoreCase("name") && name.isEmpty()) {
                    name = unescape(m.group(2)).trim();
                }
            }
            // A manifest lacking either value adds nothing, and a read error skips only this
            // manifest.
            if (!appId.isEmpty() && !name.isEmpty()) {
                apps.put(appId, name);
            }
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("не удалось прочитать " + manifest, e));
        }
    }

    private static String unescape(String value) {
        // Each backslash makes the following character literal: \\ becomes \ and \" becomes ".
        return value.replaceAll("\\\\(.)", "$1");
    }
}
