/*
 * Tests how the PC's game library is built: games read from the SQLite library file into settings,
 * server save guids matched to games by guid or alias, and the store's installed apps joined with
 * their saves mappings. makeDb writes the two tables the readers use, newSettings builds a
 * v2Settings without running its constructor, and call reaches Main's private methods by
 * reflection. The reload test polls settings.games because the new set may be stored after
 * reloadGames returns.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game library read into settings.games, the Steam games, and the server's gGuid map.
 */
class GameLibraryTest {
    @TempDir
    Path dir;

    static v2Settings newSettings() throws Exception {
        // v2Settings' constructor needs settings.json in the working folder and a tray; the fields
        // the tested code reads are set by hand instead.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // allocateInstance leaves every field at its default (null, false or 0), so any field the
        // tested code reads that is not set below stays unset.
        v2Settings settings = (v2Settings) ((sun.misc.Unsafe) f.get(null)).allocateInstance(v2Settings.class);
        settings.adminUser = "";
        settings.pcGuid = "pc-1";
        settings.sessionUUID = "00000000-0000-0000-0000-000000000001";
        settings.userId = "1";
        settings.procsActions = true;
        return settings;
    }

    /**
     * A game row takes name, path and saves path from its array, with version 1.0 and enabled 1; a
     * mapping row takes app id and saves path, also enabled.
     */
    private static void makeDb(Path db, List<String[]> games, List<String[]> steam) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE games (id INTEGER PRIMARY KEY, name TEXT, path TEXT, saves_path TEXT, version TEXT, enabled INTEGER)");
            st.execute("CREATE TABLE steam_saves_mappings (id INTEGER PRIMARY KEY, steam_id TEXT, saves_path TEXT, enabled INTEGER)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO games (name, path, saves_path, version, enabled) VALUES (?, ?, ?, '1.0', 1)")) {
                for (String[] g : games) {
                    ps.setString(1, g[0]);
                    ps.setString(2, g[1]);
                    ps.setString(3, g[2]);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO steam_saves_mappings (steam_id, saves_path, enabled) VALUES (?, ?, 1)")) {
                for (String[] s : steam) {
                    ps.setString(1, s[0]);
                    ps.setString(2, s[1]);
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * A null type means the method takes no argument, otherwise exactly one of that type;
     * setAccessible lets the private methods be invoked.
     */
    private static Object call(Main app, String name, Class<?> type, Object arg) throws Exception {
        Method m = type == null ? Main.class.getDeclaredMethod(name) : Main.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return type == null ? m.invoke(app) : m.invoke(app, arg);
    }

    @Test
    void libraryIsReadAndGamesGetTheGGuidsOfTheServersMap() throws Exception {
        // paths as the library gives them go through v2SaveFolderService.resolveSavePath, which
        // turns '/' into '\': here only a name in the working folder stays a path
        Path exe = Files.createFile(Path.of("gamelib-" + System.nanoTime() + ".exe"));
        try {
            readLibrary(exe);
        } finally {
            Files.delete(exe);
        }
    }

    private void readLibrary(Path exe) throws Exception {
        Path db = dir.resolve("UserGame.db");
        // Game Two's path names a file that does not exist, so it must come back with noExe set.
        makeDb(db, List.of(
                new String[]{"Game One", exe.toString(), "saves1"},
                new String[]{"Game Two", "missing-" + exe, "saves2"}), List.of());

        Main app = new Main();
        app.settings = newSettings();
        app.settings.dbPath = db.toString();
        call(app, "reloadGames", null, null);
        // Polls every 50 ms for up to 20 seconds before the null check fails.
        long deadline = System.currentTimeMillis() + 20_000;
        while (app.settings.games == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        TreeSet<v2GameInfo> games = app.settings.games;
        assertNotNull(games);
        assertEquals(2, games.size());
        // The test relies on Game One sorting before Game Two in the set.
        v2GameInfo one = games.first();
        v2GameInfo two = games.last();
        assertEquals("Game One", one.gName);
        assertFalse(one.noExe);
        assertTrue(two.noExe);

        // The alias is in lower case, so Game One gets its guid through a match that ignores case;
        // the other guid fits no game here, and Game Two keeps a null gGuid.
        call(app, "onSaveGuidAliasesAnswer", v2ServerMessage.class, v2ServerMessage.parse(null,
                "#save_guid_aliases_answer:pc-1:7:{\"saveGuidMap\":{\"0123456789abcdef\":[\"game one\"],\"fedcba9876543210\":[\"Other\"]}}"));
        assertEquals("0123456789abcdef", one.gGuid);
        assertNull(two.gGuid);

        // a new reading of the library gets the known map at once
        call(app, "reloadGames", null, null);
        deadline = System.currentTimeMillis() + 20_000;
        while (app.settings.games == games && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertNotSame(games, app.settings.games);
        assertEquals("0123456789abcdef", app.settings.games.first().gGuid);
    }

    @Test
    void saveGuidMapFormsAndLookups() {
        // The input mixes an upper-case guid, padded and empty aliases, one alias given as a plain
        // string and a blank guid; the checks show guids lowered, aliases trimmed, and the empty
        // alias and blank guid dropped, leaving two entries.
        Map<String, Set<String>> map = v2GamesMapLoader.parseSaveGuidMap(
                "{\"0123456789ABCDEF\": [\" Game One \", \"Game One Deluxe\", \"\"], \"1111111111111111\": \"Game Two\", \" \": [\"x\"]}");
        assertEquals(2, map.size());
        assertEquals(Set.of("Game One", "Game One Deluxe"), map.get("0123456789abcdef"));
        assertEquals(Set.of("Game Two"), map.get("1111111111111111"));
        assertTrue(v2GamesMapLoader.parseSaveGuidMap(null).isEmpty());
        // JSON that is not an object, or no JSON at all, throws, unlike null input.
        assertThrows(IllegalArgumentException.class, () -> v2GamesMapLoader.parseSaveGuidMap("[1, 2]"));
        assertThrows(IllegalArgumentException.class, () -> v2GamesMapLoader.parseSaveGuidMap("{not json"));

        TreeSet<v2GameInfo> games = new TreeSet<>();
        v2GameInfo deluxe = new v2GameInfo("GAME ONE DELUXE", "", "s1", "", true);
        v2GameInfo two = new v2GameInfo("Game Two", "", "s2", "", true);
        v2GameInfo known = new v2GameInfo("Known", "", "s3", "", true);
        known.gGuid = "2222222222222222";
        games.addAll(List.of(deluxe, two, known));

        // Found through the alias Game One Deluxe although the game's name is upper case.
        assertSame(deluxe, v2GamesMapLoader.findGameByGuidOrAliases(games, "0123456789abcdef", map));
        // Spaces around the guid are ignored.
        assertSame(two, v2GamesMapLoader.findGameByGuidOrAliases(games, " 1111111111111111 ", map));
        // a game that has the gGuid is found without the map
        assertSame(known, v2GamesMapLoader.findGameByGuidOrAliases(games, "2222222222222222", Map.of()));
        // An unknown guid, no game set or an empty guid all give null.
        assertNull(v2GamesMapLoader.findGameByGuidOrAliases(games, "3333333333333333", map));
        assertNull(v2GamesMapLoader.findGameByGuidOrAliases(null, "0123456789abcdef", map));
        assertNull(v2GamesMapLoader.findGameByGuidOrAliases(games, "", map));
    }

    @Test
    void steamGamesFromLibraryFoldersAndManifestsWithTheirSavesMappings() throws Exception {
        // steam is dir/Steam; the second library's folder name holds a quote, so its path must
        // survive escaping in the library-folders file.
        Path steam = Files.createDirectories(dir.resolve("Steam").resolve("steamapps")).getParent();
        Path other = Files.createDirectories(dir.resolve("Lib \"2\"").resolve("steamapps"));
        // Backslashes and quotes in the paths are escaped as the file's quoted strings need; only
        // library 0 lists an app under apps, yet app 20 in library 1 is still found from its
        // manifest.
        Files.writeString(steam.resolve("steamapps").resolve("libraryfolders.vdf"), """
                "libraryfolders"
                {
                	"0"
                	{
                		"path"		"%s"
                		"apps"
                		{
                			"10"		"123"
                		}
                	}
                	"1"
                	{
                		"path"		"%s"
                	}
                }
                """.formatted(steam.toString().replace("\\", "\\\\"), other.getParent().toString().replace("\\", "\\\\").replace("\"", "\\\"")),
                StandardCharsets.UTF_8);
        // The nested UserConfig block has a name key of its own; the test expects the top-level
        // name.
        Files.writeString(steam.resolve("steamapps").resolve("appmanifest_10.acf"),
                "\"AppState\"\n{\n\t\"appid\"\t\t\"10\"\n\t\"name\"\t\t\"Counter-Strike\"\n\t\"UserConfig\"\n\t{\n\t\t\"name\"\t\t\"other\"\n\t}\n}\n");
        // The escaped quotes in this name must come back as plain quotes.
        Files.writeString(other.resolve("appmanifest_20.acf"),
                "\"AppState\"\n{\n\t\"appid\"\t\t\"20\"\n\t\"name\"\t\t\"Team \\\"Fortress\\\"\"\n}\n");
        // App 30 has a manifest but no saves mapping, so it must not become a game.
        Files.writeString(other.resolve("appmanifest_30.acf"),
                "\"AppState\"\n{\n\t\"appid\"\t\t\"30\"\n\t\"name\"\t\t\"Not Mapped\"\n}\n");
        Path db = dir.resolve("UserGame.db");
        // Mapping 99 has no manifest in either library, so only apps 10 and 20 remain.
        makeDb(db, List.of(), List.of(new String[]{"10", "USER$/cs"}, new String[]{"20", "D:\\tf"}, new String[]{"99", "D:\\gone"}));

        TreeSet<v2GameInfo> games = v2SteamReader.getSteamGames(db.toString(), steam.toString());
        assertEquals(2, games.size());
        v2GameInfo cs = games.first();
        assertEquals("Counter-Strike", cs.gName);
        assertEquals("10", cs.appId);
        // The saves path is taken as written in the mapping, placeholder and all.
        assertEquals("USER$/cs", cs.sPath);
        assertTrue(cs.steam);
        v2GameInfo tf = games.last();
        assertEquals("Team \"Fortress\"", tf.gName);
        assertEquals("20", tf.appId);
        assertEquals("D:\\tf", tf.sPath);

        // no Steam folder, or a library without the mappings table: no games, no exception
        assertTrue(v2SteamReader.getSteamGames(db.toString(), dir.resolve("none").toString()).isEmpty());
        assertTrue(v2SteamReader.getSteamGames(dir.resolve("empty.db").toString(), steam.toString()).isEmpty());
    }
}
