/*
 * Handles the #lib command. It parses the first message argument as JSON and enables, adds or
 * disables a non-Steam game in the games table of a SQLite database, then mirrors a committed
 * change in settings.games. Steam entries are skipped, and enabling is refused when the executable
 * is not an existing file. Names are compared trimmed and lower-cased. Each database edit runs as
 * one transaction, and problems are reported through #lib_answer messages with a false return.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class v2LibEditor {

    /**
     * Flags are kept as 0/1 to match the integer enabled column.
     */
    private static final int SQLITE_FALSE = 0;
    private static final int SQLITE_TRUE = 1;

    /**
     * Values from the JSON keys g_name, steam, s_path, g_exe and chosen; strings are trimmed and
     * flags reduced to 0 or 1.
     */
    private record LibArgs(
            String gName,
            int steam,
            String sPath,
            String gExe,
            int chosen
    ) {
    }

    private record GameRow(int id, String name) {
    }

    public static boolean process(v2ServerMessage msg, v2Settings settings) {
        // Malformed args throw IllegalArgumentException out of this method, because the call sits
        // outside the try block.
        LibArgs args = parseArgs(msg);

        if (args.steam() != SQLITE_FALSE) {

            v2Loger.message(v2Message.newMessage("Steam-игра " + args.gName() + " пропущена при изменении библиотеки"));

            return false;
        }

        String dbPath = getUserGameDbPath(settings);
        String dbName = getDbFileName(dbPath);

        // The file check applies only when enabling; disabling never needs the executable.
        if (args.chosen() == SQLITE_TRUE && !gameExeExists(args.gExe())) {

            sendAnswer(msg, settings, "файл " + args.gExe() + " для " + args.gName() + " на "
                    + settings.pcName + " отсутствует");

            return false;
        }

        try {
            boolean changed = editUserGameDb(args, dbPath, dbName, msg, settings);

            if (changed) {
                // The in-memory set is replaced only after a commit, so it never reflects a
                // rolled-back change.
                settings.games = updateGamesInMemory(settings.games, args);
            }

            return changed;

        } catch (Exception e) {

            sendAnswer(msg, settings, "Изменение " + args.gName()
                    + " на " + settings.pcName + " в " + dbName + " привело к ошибке " + e.getMessage());

            return false;
        }
    }

    private static boolean editUserGameDb(
            LibArgs args,
            String dbPath,
            String dbName,
            v2ServerMessage msg,
            v2Settings settings
    ) throws SQLException, ClassNotFoundException {

        // Loads the SQLite JDBC driver; if it is absent, ClassNotFoundException reaches the catch
        // in process.
        Class.forName("org.sqlite.JDBC");

        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath)) {
            // With autocommit off, the name lookup and the write form one transaction, and every
            // early return rolls back before answering.
            conn.setAutoCommit(false);

            try {
                ArrayList<GameRow> matches = findGamesByName(conn, args.gName());

                // Several rows with the same normalized name, e.g. "Doom" and " doom ", leave the
                // target ambiguous, so nothing is changed.
                if (matches.size() > 1) {

                    conn.rollback();

                    sendAnswer(msg, settings, "для " + args.gName()
                            + " на " + settings.pcName + " в " + dbName + " несколько записей");

                    return false;
                }

                // Disabling only sets enabled to 0 and keeps the row with its paths.
                if (args.chosen() == SQLITE_FALSE) {

                    if (matches.isEmpty()) {

                        conn.rollback();

                        sendAnswer(msg, settings, args.gName() + " на " + settings.pcName
                                + " отсутствует в " + dbName);

                        return false;
                    }

                    setEnabled(conn, matches.get(0).id(), SQLITE_FALSE);
                    conn.commit();

                    return true;
                }

                // Enabling inserts a new row, or updates path, saves_path and enabled on the
                // single match while keeping its stored name.
                if (matches.isEmpty()) {
                    insertGame(conn, args);
                } else {
                    updateGame(conn, matches.get(0).id(), args);
                }

                conn.commit();

                return true;

            } catch (SQLException e) {
                // Rolls back, then rethrows so that process sends the error text in its answer.
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Scans every row and compares in Java so that the trim and lower-case rule matches
     * updateGamesInMemory; a null name becomes "" and matches only an empty target.
     */
    private static ArrayList<GameRow> findGamesByName(Connection conn, String gName) throws SQLException {

        ArrayList<GameRow> result = new ArrayList<>();
        String target = normalizeName(gName);

        try (PreparedStatement ps = conn.prepareStatement("SELECT id, name FROM games");
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                String name = rs.getString("name");
                if (Objects.equals(normalizeName(name), target)) {
                    result.add(new GameRow(rs.getInt("id"), name));
                }
            }
        }

        return result;
    }

    private static void setEnabled(Connection conn, int id, int enabled) throws SQLException {

        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE games SET enabled = ? WHERE id = ?"
        )) {
            ps.setInt(1, enabled);
            ps.setInt(2, id);
            ps.executeUpdate();
        }
    }

    private static void updateGame(Connection conn, int id, LibArgs args) throws SQLException {

        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE games SET path = ?, saves_path = ?, enabled = ? WHERE id = ?"
        )) {
            ps.setString(1, args.gExe());
            ps.setString(2, args.sPath());
            ps.setInt(3, SQLITE_TRUE);
            ps.setInt(4, id);
            ps.executeUpdate();
        }
    }

    private static void insertGame(Connection conn, LibArgs args) throws SQLException {

        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO games (name, path, saves_path, version, enabled) VALUES (?, ?, ?, ?, ?)"
        )) {
            ps.setString(1, args.gName());
            ps.setString(2, args.gExe());
            ps.setString(3, args.sPath());
            ps.setString(4, "");
            ps.setInt(5, SQLITE_TRUE);
            ps.executeUpdate();
        }
    }

    /**
     * Builds a new set that reuses and mutates the existing v2GameInfo objects, and Steam entries
     * never match. When no entry matched and the game is chosen, a new enabled entry with appId
     * "0" is added; disabling an absent game adds nothing.
     */
    private static TreeSet<v2GameInfo> updateGamesInMemory(
            TreeSet<v2GameInfo> games,
            LibArgs args
    ) {
        TreeSet<v2GameInfo> updated = new TreeSet<>();
        boolean found = false;

        if (games != null) {
            for (v2GameInfo game : games) {

                if (!game.steam && Objects.equals(normalizeName(game.gName), normalizeName(args.gName()))) {

                    found = true;
                    if (args.chosen() == SQLITE_FALSE) {
                        game.enabled = false;
                    } else {
                        game.gPath = args.gExe();
                        game.sPath = args.sPath();
                        game.enabled = true;
                    }
                }

                updated.add(game);
            }
        }

        if (!found && args.chosen() == SQLITE_TRUE) {
            v2GameInfo game = new v2GameInfo(args.gName(), args.gExe(), args.sPath(), "", true);
            game.appId = "0";
            updated.add(game);
        }

        return updated;
    }

    /**
     * Only args[0] is read. An empty array, invalid JSON, or a non-object root
     * (ClassCastException) is rethrown as IllegalArgumentException with the cause kept.
     */
    private static LibArgs parseArgs(v2ServerMessage msg) {
        try {
            if (msg.args.length == 0) {
                throw new IllegalArgumentException("пустые args");
            }

            JSONParser parser = new JSONParser();
            JSONObject root = (JSONObject) parser.parse(msg.args[0]);

            return new LibArgs(
                    stringValue(root.get("g_name")).trim(),
                    booleanInt(root.get("steam")),
                    stringValue(root.get("s_path")).trim(),
                    stringValue(root.get("g_exe")).trim(),
                    booleanInt(root.get("chosen"))
            );
        } catch (Exception e) {
            throw new IllegalArgumentException("не удалось разобрать args команды #lib: " + e.getMessage(), e);
        }
    }

    /**
     * For example, null gives 0, true gives 1, 2 gives 1, and 0.5 gives 1 because any nonzero
     * double counts. A string such as "Нет" lower-cases to "нет" and gives 0, while any unlisted
     * string such as "yes" gives 1.
     */
    private static int booleanInt(Object value) {
        if (value == null) {
            return SQLITE_FALSE;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? SQLITE_TRUE : SQLITE_FALSE;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0 ? SQLITE_TRUE : SQLITE_FALSE;
        }

        String normalized = value.toString().trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()
                || normalized.equals("0")
                || normalized.equals("false")
                || normalized.equals("no")
                || normalized.equals("off")
                || normalized.equals("нет")) {
            return SQLITE_FALSE;
        }

        return SQLITE_TRUE;
    }

    private static String stringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String normalizeName(String value) {
        return stringValue(value).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Uses dbPathDefault when the configured dbPath is null or empty.
     */
    private static String getUserGameDbPath(v2Settings settings) {

        return settings.dbPath == null || settings.dbPath.isEmpty()
                ? settings.dbPathDefault
                : settings.dbPath;
    }

    /**
     * Only the file name is used in messages, e.g. "/data/UserGame.db" gives "UserGame.db"; an
     * empty path has no name, and "UserGame.db" is used instead.
     */
    private static String getDbFileName(String dbPath) {

        String fileName = new File(dbPath).getName();

        return fileName.isEmpty() ? "UserGame.db" : fileName;
    }

    private static boolean gameExeExists(String gExe) {

        if (gExe == null || gExe.isEmpty()) {
            return false;
        }

        // isFile is false for directories, so a folder path counts as a missing executable.
        return new File(gExe).isFile();
    }

    private static void sendAnswer(v2ServerMessage msg, v2Settings settings, String text) {

        // Fields are joined by colons in the order pcGuid, sessionUUID, message id, userId, text;
        // text comes last because it may itself contain colons.
        msg.sendAnswer("#lib_answer:" + settings.pcGuid + ":" + settings.sessionUUID + ":"
                + msg.id + ":" + settings.userId + ":" + text);
    }
}
