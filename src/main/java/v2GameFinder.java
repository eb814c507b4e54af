import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Составляет список игр из библиотеки и данных Steam,
 * определяет версии еxe файлов и наличие еxe и папок с сохранениями
 */
public class v2GameFinder {

    /// Хранит версии еxe файла и версию продукта для игры, найденные по еxe
    public static class FileProductVersion {
        public String gVers;
        public String pVers;

        /**
         * Decimal string of milliseconds since the epoch, as getFileLastModifiedDate returns it.
         */
        public String gLastModifiedDate;
    }

    /// for easy cache file product version
    private static final HashMap<String, FileProductVersion> fpVersionCache = new HashMap<>();

    /**
     * Извлекает список игр из базы данных (таблица games)
     * */
    public static TreeSet<v2GameInfo> readDB(String dbPath) throws SQLException, ClassNotFoundException {
        // Загружаем класс Sqlite	
        Class.forName("org.sqlite.JDBC");
        // Создаем соединение с ДБ
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        // Создаем "подключение" для взаимодействия с SQl кодом
        Statement statmt = conn.createStatement();
        // Записываем в resSet результат выполнения запроса к SQl
        ResultSet resSet = statmt.executeQuery("SELECT * FROM games");

        TreeSet<v2GameInfo> games = new TreeSet<>();

        while (resSet.next()) {
            v2GameInfo gi = new v2GameInfo(
                    resSet.getString("name"),
                    resSet.getString("path"),
                    resSet.getString("saves_path"),
                    resSet.getString("version"),
                    resSet.getBoolean("enabled")
            );

            // для игр из таблицы games ID не записывается
            gi.appId = "0";

            games.add(gi);
        }

        // Закрываем подключения
        resSet.close();
        statmt.close();
        conn.close();

        return games;
    }

    /**
     * Извлекает сопоставления сохранений Steam из базы данных (таблица steam_saves_mappings)
     * */
    public static TreeSet<v2GameInfo> readDBSteam(String dbPath) throws SQLException, ClassNotFoundException {
        // Загружаем класс Sqlite
        Class.forName("org.sqlite.JDBC");
        // Создаем соединение с ДБ
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        // Создаем "подключение" для взаимодействия с SQl кодом
        Statement statmt = conn.createStatement();
        // Записываем в resSet результат выполнения запроса к SQl
        ResultSet resSet = statmt.executeQuery("SELECT * FROM steam_saves_mappings");

        TreeSet<v2GameInfo> games = new TreeSet<>();

        while (resSet.next()) {
            // steam_id goes into the name slot; path and version are empty, so these entries never
            // get noExe.
            v2GameInfo gi = new v2GameInfo(
                    resSet.getString("steam_id"),
                    "",
                    resSet.getString("saves_path"),
                    "",
                    resSet.getBoolean("enabled")
            );

            games.add(gi);
        }

        // Закрываем подключения
        resSet.close();
        statmt.close();
        conn.close();

        return games;
    }


    /**
     * Процесс составления библиотеки игр, зараннее подгоняем под задачу отсеивания игр
     */
    public static TreeSet<v2GameInfo> listGamesFromLib(String dbPath,
                                                       String dbPathDefault,
                                                       v2Settings settings) {
        // Only an empty string selects the default path.
        String dbPathResult = !Objects.equals(dbPath, "") ? dbPath : dbPathDefault;

        TreeSet<v2GameInfo> games = new TreeSet<>();

        // получаем игры основной библиотеки
        try {
            // If reading fails, games stays empty and only Steam games are added later.
            games = v2GameFinder.readDB(dbPathResult);
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("не получилось извлечь игры из библиотеки " + dbPathResult,  e));
        }

        // получаем версию продукта для каждой игры
        for (v2GameInfo game : games) {
            try {
                FileProductVersion version = v2GameFinder.getFileProductVersion(game.gPath);

                // фактически на диске может оказаться самая новая версия
                if(!version.gVers.isEmpty()) {
                    game.gVers = version.gVers;
                }

                game.pVers = version.pVers;
                game.gLastModifiedDate = version.gLastModifiedDate;

            } catch (Exception e) {
                v2Loger.message(v2Message.newError("не получилось определить актуальную версию ехе " + game.gPath,e));
            }
        }

        // Получаем доступ к данным из стима
        TreeSet<v2GameInfo> steamGames = v2SteamReader.getSteamGames(dbPathResult);

        // проверка на наличие игр, у которых нет еxe
        // до трех попыток подряд с нарастающей паузой
        // для того, чтобы проверки наличия еxe были корректными было необходимо,
        // чтобы диск с ними был доступен
        try {
            // Three passes at most, with sleeps of 10, 20 and 30 seconds; the noExe flags from the
            // last pass that ran are the ones kept.
            for (int i = 1; i < 4; i++) {
                int noExeCount = 0;
                int allExeCount = 0;

                // определим, где отсутствует еxe, составим статистику
                for (v2GameInfo game : games) {
                    // A null or empty path is never marked missing and is not counted in
                    // allExeCount.
                    game.noExe = game.gPath != null
                            && !Objects.equals(game.gPath, "")
                            && !v2SaveFolderService.pathExists(game.gPath, settings);

                    noExeCount += game.noExe ? 1 : 0;
                    allExeCount += (game.gPath != null && !Objects.equals(game.gPath, "")) ? 1 : 0;
                }

                // Integer percent, e.g. 3 missing of 5 gives 300 / 5 = 60 and another attempt; 1
                // of 2 gives 50, which is not over 50 and stops. No paths counted gives 0.
                int noExePercent = allExeCount == 0 ? 0 : 100 * noExeCount / allExeCount;

                // если доля игр с недоступным еxe не более 50%, то дальнейшие проверки прерываем
                if(noExePercent > 50) {
                    // сформируем сообщение о том какая доля недоступна
                    v2Loger.message(v2Message.newMessage("Недоступны " + noExePercent + "% ехе, попытка " + i));

                    // пауза 10, 20 и 30 секунд
                    Thread.sleep(i * 1000 * 10);
                }
                else {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the noExe flags from the pass in progress or the previous one stay as
            // they are.
            v2Loger.message(v2Message.newMessage("Проверка существования ехе прервана"));
        }

        // если одна игра присутствует и в основной библиотеке и в стимовской,
        // а еxе основной библиотеки недоступен, нужно отдать приоритет стимовской
        for (v2GameInfo steamGame : steamGames) {
            // floor plus a compareTo check of 0 finds the set element equal to steamGame by the
            // ordering the TreeSet itself uses.
            v2GameInfo libraryGame = games.floor(steamGame);

            if(libraryGame != null && libraryGame.compareTo(steamGame) == 0) { // совпадение по имени
                // если для игр основной библиотеки еxe недоступен
                if (libraryGame.noExe) {
                    // то выбираем стимовский источник
                    games.remove(libraryGame);
                    // Remove before add, because TreeSet.add keeps the existing element when one
                    // compares equal, so a bare add would not replace the library entry.
                    games.add(steamGame);

                    v2Loger.message(v2Message.newMessage("Игра " + steamGame.gName + " с недоступным exe из UserGame.db заменена данными Steam"));
                    continue;
                }
            }

            // если игры в коллекции нет, то добавлем
            games.add(steamGame);
        }

        // если отсутствует папка с сохранениями, то установим признак noSPath = true
        for(v2GameInfo game : games) {
            // A null or empty saves path never sets noSPath.
            game.noSPath = game.sPath != null
                    && !Objects.equals(game.sPath, "")
                    && !v2SaveFolderService.pathExists(game.sPath, settings);
        }

        return games;
    }


    // Интерфейс для доступа к Version.dll через JNA
    private interface VersionAPI extends Library {
        /**
         * UNICODE_OPTIONS makes Java strings pass as wide strings to the W functions.
         */
        VersionAPI INSTANCE = Native.loadLibrary("Version", VersionAPI.class, W32APIOptions.UNICODE_OPTIONS);

        int GetFileVersionInfoSizeW(String filePath, int handle);

        boolean GetFileVersionInfoW(String filePath, int handle, int length, Pointer data);

        int VerQueryValueW(Pointer block, String subBlock, PointerByReference buffer, IntByReference length);
    }


    // Получение версии файла и версии продукта еxe через WinAPI, результат кэшируется
    public static FileProductVersion getFileProductVersion(String filePath) throws Exception {
        // Only successful lookups are cached; a path that threw is queried again on the next call.
        if(fpVersionCache.containsKey(filePath)) {
            return fpVersionCache.get(filePath);
        }

        // Get the size of the version info block
        int versionLength;
        try {
            versionLength = VersionAPI.INSTANCE.GetFileVersionInfoSizeW(filePath, 0);
        } catch (LinkageError e) {
            // without Version.dll the callers' Exception handlers take it
            throw new Exception("Version.dll недоступна", e);
        }
        // A size of 0 means the file is missing or has no version resource.
        if (versionLength == 0) {
            throw new Exception("файл не найден или не содержит информацию о версии " + filePath);
        }

        // Allocate memory for the version info block
        Pointer lpData = new Memory(versionLength);
        if (!VersionAPI.INSTANCE.GetFileVersionInfoW(filePath, 0, versionLength, lpData)) {
            throw new Exception("не удалось получить информацию о версии " + filePath);
        }

        // Query the fixed file info
        PointerByReference lplpBuffer = new PointerByReference();
        IntByReference puLen = new IntByReference();
        // The root block "\\" points to the VS_FIXEDFILEINFO structure inside lpData.
        VersionAPI.INSTANCE.VerQueryValueW(lpData, "\\", lplpBuffer, puLen);

        // Parse the version information
        VerRsrc.VS_FIXEDFILEINFO versionData = new VerRsrc.VS_FIXEDFILEINFO(lplpBuffer.getValue());
        // read() copies the native structure into its Java fields.
        versionData.read();

        // Format the version numbers
        FileProductVersion versionDataOut = new FileProductVersion();

        versionDataOut.gVers = formatVersion(versionData.dwFileVersionMS, versionData.dwFileVersionLS);
        versionDataOut.pVers = formatVersion(versionData.dwProductVersionMS, versionData.dwProductVersionLS);
        versionDataOut.gLastModifiedDate = getFileLastModifiedDate(filePath);

        fpVersionCache.put(filePath, versionDataOut);

        return versionDataOut;
    }

    /**
     * Определим дату изменения файла
     *
     * @return время изменения в миллисекундах
     */
    public static String getFileLastModifiedDate (String filePath) throws IOException
    {
        Path path = Paths.get(filePath);
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        // Milliseconds since the epoch, as a decimal string.
        return String.valueOf(attributes.lastModifiedTime().toMillis());
    }

    // Helper method to format version numbers
    private static String formatVersion(WinDef.DWORD dwVersionMS, WinDef.DWORD dwVersionLS) {
        int versionMSValue = dwVersionMS.intValue();
        int versionLSValue = dwVersionLS.intValue();

        int major = (versionMSValue >> 16) & 0xFFFF;
        int minor = versionMSValue & 0xFFFF;
        int build = (versionLSValue >> 16) & 0xFFFF;
        int revision = versionLSValue & 0xFFFF;

        // All-zero versions become "", so listGamesFromLib keeps the version from the database.
        if(major == 0 && minor == 0 && build == 0 && revision == 0) {
            return "";
        }

        return major + "." + minor + "." + build + "." + revision;
    }
}
