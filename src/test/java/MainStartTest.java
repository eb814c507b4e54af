/*
 * Drives whole bot starts through SettingsWindowTest.layout and runBot and checks the window and
 * tray state each run reports as a string map. The first test depends on the order of its two
 * starts. The first start leaves logs in video/logs/latest and a LastSession.json behind, and
 * settings.json is then rewritten on disk. The second start must then go to the tray, zip the
 * earlier logs and copy the wallpaper into mtsImagesPath. The second test runs the restore and
 * minimise cycle within a single tray start.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * YaEyeBot's start through Main, its tray and the MTS wallpapers at start, each
 * run in its own JVM in a folder laid out like the bot's (see SettingsWindowTest.layout).
 */
class MainStartTest {
    /**
     * The bot logs this line when it builds its UI. Counting it in out.log shows how many starts
     * wrote to that log.
     */
    private static final String UI_LINE = "создаем интерфейс пользователя";

    @TempDir
    Path tmp;

    @Test
    void firstStartShowsWindowSecondGoesToTrayZipsLogsAndSyncsWallpapers() throws Exception {
        // With an empty pcGuid, the first start reports a visible window and a tray value of 0.
        Path bot = SettingsWindowTest.layout(tmp, Map.of("pcGuid", ""));
        Map<String, String> first = SettingsWindowTest.runBot(bot, "start");
        assertEquals("true", first.get("visible"));
        assertEquals("0", first.get("tray"));
        assertTrue(Files.isRegularFile(bot.resolve("LastSession.json")));
        Path latest = bot.resolve("video/logs/latest");
        assertTrue(Files.readString(latest.resolve("out.log")).contains(UI_LINE));

        Path images = Files.createDirectories(tmp.resolve("images"));
        byte[] wallpaper = {1, 2, 3};
        Files.createDirectories(bot.resolve("wallpapers"));
        Files.write(bot.resolve("wallpapers/wallpaper.jpg"), wallpaper);
        // The second run is a new JVM that reads settings.json again, so the file on disk is
        // edited between the two runs.
        updateSettings(bot, Map.of("pcGuid", "0123456789abcdef", "replaceMtsWallpapers", "1",
                "mtsImagesPath", images.toString()));
        Map<String, String> second = SettingsWindowTest.runBot(bot, "start");
        assertEquals("false", second.get("visible"));
        assertEquals("1", second.get("tray"));
        // the first start's logs are zipped, logs/latest holds only this start's
        List<Path> zips;
        try (Stream<Path> files = Files.list(bot.resolve("video/logs"))) {
            zips = files.filter(p -> p.toString().endsWith(".zip")).collect(Collectors.toList());
        }
        // Exactly one zip means only the first start's logs were archived.
        assertEquals(1, zips.size());
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            String zipped = new String(zip.getInputStream(zip.getEntry("out.log")).readAllBytes(), "UTF-8");
            assertTrue(zipped.contains(UI_LINE));
        }
        // split with limit -1 keeps trailing empty strings, so the part count minus one equals the
        // number of matches, even when the line ends the file. A result of 1 means latest holds
        // only the second start's log.
        assertEquals(1, Files.readString(latest.resolve("out.log")).split(UI_LINE, -1).length - 1);
        // The three wallpaper bytes must reach mtsImagesPath unchanged.
        assertArrayEquals(wallpaper, Files.readAllBytes(images.resolve("wallpaper.jpg")));
    }

    @Test
    void trayActionRestoresWindowAndMinimisingHidesItIntoTray() throws Exception {
        Path bot = SettingsWindowTest.layout(tmp, Map.of("pcGuid", "0123456789abcdef"));
        Map<String, String> r = SettingsWindowTest.runBot(bot, "tray");
        assertEquals("false", r.get("visible"));
        assertEquals("1", r.get("tray"));
        assertEquals("true", r.get("restoredVisible"));
        assertEquals("0", r.get("restoredTray"));
        assertEquals("false", r.get("minimisedVisible"));
        assertEquals("1", r.get("minimisedTray"));
    }

    /**
     * Reads settings.json, overwrites only the given keys (keys not in values keep their old
     * values) and writes the whole object back.
     */
    private static void updateSettings(Path bot, Map<String, String> values) throws Exception {
        JSONObject json = (JSONObject) new JSONParser().parse(new FileReader(bot.resolve("settings.json").toFile()));
        json.putAll(values);
        try (FileWriter writer = new FileWriter(bot.resolve("settings.json").toFile())) {
            json.writeJSONString(writer);
        }
    }
}
