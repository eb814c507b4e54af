import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.Win32VK;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * YaEyeBot's start: reads the settings, sets up the log, shows the settings window or the tray
 * icon, and starts and joins the background parts. The frame itself stays hidden; dialogs of the
 * saves doctor are owned by it.
 */
public class Main extends JFrame implements v2ConnectionManager.ConnectionListener, v2Listener.ProcessListUpdateListener,
        v2Listener.MTSUpdateListener {
    public static Main app;
    public static Path savesDoctorTempStoragePath;

    public volatile MinioStorageService minioStorageService;
    public volatile v2YaPlayService yaPlayService;
    public v2Settings settings;
    public v2ConnectionManager connectionManager;
    public v2SavesDoctor savesDoctor;
    public v2Listener listener;
    public v2AutoSaver autoSaver;

    public static void main(String[] args) {
        app = new Main();
        app.start();
    }

    public void start() {
        var messages = new ArrayList<v2Message>();
        try {
            settings = new v2Settings(this, "");
        } catch (Exception e) {
            v2Loger.message(v2Message.newCrash("не прочитались настройки settings.json", e));
            System.exit(1);
            return;
        }
        v2Loger.settings = settings;
        messages.addAll(v2Utils.checkVideoFolder(settings.videoPath, v2Utils.getVideoFolderContent(settings.videoPath)));
        messages.addAll(v2Loger.zipLogs());
        startErrorReports();
        try {
            v2Loger.logToFiles();
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm("не удалось перенаправить вывод логов в файл", e));
        }
        for (var m : messages) {
            v2Loger.message(m);
        }
        savesDoctorTempStoragePath = Paths.get(settings.videoPath, "savesDoctor");

        try {
            SwingUtilities.invokeAndWait(() -> {
                settings.initWindow();
                settings.showFirstTime();
            });
        } catch (Exception e) {
            v2Loger.message(v2Message.newCrash("не удалось создать окно настроек", e));
            sender.sendCrash();
            System.exit(1);
        }
        v2WallpaperFiles.syncMtsWallpapers(settings);

        startGameLibraryAndListener();
        startSaves();
        startConnection();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopWorkers));
        // The listener starts last, when startSaves has registered the autosaver for the player-in,
        // and after the first reading of the game library (queued behind it), so the player can't
        // come in before settings.games is there.
        gamesLoader.execute(listener::start);
    }

    private void stopWorkers() {
        if (listener != null) listener.interrupt();
        if (autoSaver != null) autoSaver.interrupt();
    }

    // ===== error reports =====

    private v2Sender sender;

    private void startErrorReports() {
        sender = new v2Sender(settings);
        v2Loger.addOnErrorListener(sender);
    }

    // ===== the bot server connection and its commands =====

    private static final int ALARM_SHOW_MS = 15_000;
    private static final String RDS_WRTC_PROCESS = "rds-wrtc.exe";

    private void startConnection() {
        connectionManager = new v2ConnectionManager(settings, () -> {
            minioStorageService = new MinioStorageService(settings);
            onS3Ready();
        }, this::onYaPlayData);
        savesDoctor = new v2SavesDoctor(this, settings, connectionManager);
        connectionManager.addListener(this);
        connectionManager.addListener(savesDoctor);
        connectionManager.start();
    }

    @Override
    public void onConnected() {
        onConnectedSaves();
        onConnectedGameLibrary();
    }

    /**
     * Called on the connection's event thread: commands that can take long run on a thread of
     * their own, dialogs on the Swing thread. A failure is answered with #answer.
     */
    @Override
    public void onServerMessage(v2ServerMessage message) {
        try {
            switch (message.type) {
                case "#exec" -> runCommand(message, () -> {
                    ArrayList<String> command = v2Utils.jsonToStringArrayList(message.args[0]);
                    v2Utils.executeCommand(command);
                    answer(message, "команда " + String.join(" ", command) + " выполнена на " + settings.pcName);
                });
                case "#alarm" -> SwingUtilities.invokeLater(() -> v2AutoClosingMessage.show(message.args[0], ALARM_SHOW_MS));
                case "#chat" -> {
                    if (!Boolean.TRUE.equals(settings.chat)) throw new IllegalStateException("диалог с владельцем выключен в настройках " + settings.pcName);
                    SwingUtilities.invokeLater(() -> {
                        String reply = JOptionPane.showInputDialog(null, message.args[0], "Сообщение от владельца", JOptionPane.QUESTION_MESSAGE);
                        if (reply != null && !reply.isBlank()) answer(message, reply);
                    });
                }
                case "#lib" -> runCommand(message, () -> {
                    if (v2LibEditor.process(message, settings)) reloadGames();
                });
                case "#restart" -> runCommand(message, v2Utils::restartPC);
                case "#exit" -> {
                    v2Loger.message(v2Message.newMessage("выход по команде сервера"));
                    System.exit(0);
                }
                case "get_logs" -> runCommand(message, () ->
                        v2YaPlayHostLogs.collectAndUpload(settings, message.args[0], "запрос логов сервером (get_logs)"));
                case "rds_on" -> runCommand(message, () -> {
                    if (settings.rdsWrtcPath.isEmpty()) throw new IllegalStateException("путь к " + RDS_WRTC_PROCESS + " еще не определен");
                    File exe = new File(settings.rdsWrtcPath);
                    new ProcessBuilder(exe.getPath()).directory(exe.getParentFile()).start();
                    v2Loger.message(v2Message.newMessage("запущен " + exe));
                });
                case "rds_off" -> runCommand(message, () -> v2Utils.killProc(RDS_WRTC_PROCESS));
                case "mts_promo_parse" -> {
                    if (settings.mtsName == null || settings.mtsName.isBlank()) throw new IllegalStateException("имя ПК на МТС Fog Play не указано на " + settings.pcName);
                    answer(message, settings.mtsName);
                }
                case "#save_guid_aliases_answer" -> onSaveGuidAliasesAnswer(message);
                case "prepare_yaplay_session", "yaplay_gamer_in", "end_yaplay_session", "yaplay_host_on", "yaplay_host_off" -> {
                    if (yaPlayService != null) yaPlayService.onServerMessage(message);
                }
                default -> {
                    // #session_answer: v2SavesDoctor is a listener of its own.
                }
            }
        } catch (Exception e) {
            commandFailed(message, e);
        }
    }

    private interface Command {
        void run() throws Exception;
    }

    /**
     * The commands that can take long run here one after another, in the order they came.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ServerCommands");
        thread.setDaemon(true);
        return thread;
    });

    private void runCommand(v2ServerMessage message, Command command) {
        commands.execute(() -> {
            try {
                command.run();
            } catch (Exception e) {
                commandFailed(message, e);
            }
        });
    }

    private void commandFailed(v2ServerMessage message, Exception e) {
        v2Loger.message(v2Message.newError("не удалось выполнить команду " + message.type, e));
        answer(message, e.getMessage());
    }

    private void answer(v2ServerMessage message, String text) {
        message.sendAnswer("#answer:" + settings.pcGuid + ":" + settings.sessionUUID + ":" + message.id + ":" + settings.userId + ":" + text);
    }

    @Override
    public void onConnectionFailed() {
        // The connection manager logs the cause and connects again by itself.
    }

    /**
     * @return true when the message was handed to the bot connection
     */
    public boolean sendWssMessage(String message) {
        if (connectionManager == null) return false;
        try {
            connectionManager.sendAnswer(message);
            return true;
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm("сообщение серверу бота не отправлено: " + e, null));
            return false;
        }
    }

    // ===== the game library and the listener =====

    /**
     * Reads of the game library, one at a time and in order; the listener's start is queued after
     * the first one (see start()).
     */
    private final ExecutorService gamesLoader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GameLibrary");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The server's last gGuid map, applied again to each newly read library.
     */
    private volatile Map<String, Set<String>> saveGuidMap;
    /**
     * The MTS distribution size the server reported last; null until the first report.
     */
    private String lastMTSLen;
    /**
     * processes.txt, read at the first process list with procsActions on; the reactions keep their
     * counts for the whole run.
     */
    private List<ProcessReaction> processReactions;

    private void startGameLibraryAndListener() {
        listener = new v2Listener(settings);
        listener.addProcessListUpdateListener(this);
        listener.addMTSUpdateListener(this);
        gamesLoader.execute(this::loadGames);
    }

    private void onConnectedGameLibrary() {
        requestSaveGuidMap();
    }

    /**
     * #save_guid_aliases_answer: the server's gGuid map for the games.
     */
    private void onSaveGuidAliasesAnswer(v2ServerMessage message) {
        try {
            JSONObject json = (JSONObject) new JSONParser().parse(message.args.length > 0 ? message.args[0] : "");
            Map<String, Set<String>> map = v2GamesMapLoader.parseSaveGuidMap(json.get("saveGuidMap"));
            saveGuidMap = map;
            TreeSet<v2GameInfo> games = settings.games;
            if (games != null) {
                applySaveGuidMap(games, map);
            }
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("не удалось выполнить команду " + message.type, e));
            message.sendAnswer("#answer:" + settings.pcGuid + ":" + settings.sessionUUID + ":" + message.id + ":" + settings.userId + ":" + e.getMessage());
        }
    }

    /**
     * The game library changed (#lib): settings.games is read again.
     */
    private void reloadGames() {
        gamesLoader.execute(this::loadGames);
    }

    /**
     * settings.games from UserGame.db and Steam (may take a minute while the exe disks come up),
     * with the gGuids of the last map, then the server is asked for its map.
     */
    private void loadGames() {
        try {
            v2Loger.message(v2Message.newMessage("Читаем библиотеку игр " + settings.dbPath));
            TreeSet<v2GameInfo> games = v2GameFinder.listGamesFromLib(settings.dbPath, settings.dbPathDefault, settings);
            Map<String, Set<String>> map = saveGuidMap;
            if (map != null) {
                applySaveGuidMap(games, map);
            }
            settings.games = games;
            v2Loger.message(v2Message.newMessage("Библиотека игр прочитана, игр: " + games.size()));
            for (v2GameInfo game : games) {
                v2Loger.message(v2Message.newMessage("  " + game.gName + (game.steam ? " (Steam " + game.appId + ")" : "")
                        + ", exe: " + game.gPath + (game.noExe ? " (нет)" : "")
                        + ", сейвы: " + game.sPath + (game.noSPath ? " (нет)" : "")
                        + (game.enabled ? "" : ", выключена")));
            }
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("не удалось прочитать библиотеку игр", e));
        }
        requestSaveGuidMap();
    }

    /**
     * #save_guid_aliases_request:<pcGuid>:<sessionUUID>:{"games":[<names>]}. Sent once the games
     * are read and the bot connection is made; whichever comes last sends it.
     */
    private void requestSaveGuidMap() {
        v2ConnectionManager cm = connectionManager;
        TreeSet<v2GameInfo> games = settings.games;
        if (cm == null || games == null) {
            return;
        }
        JSONArray names = new JSONArray();
        for (v2GameInfo game : games) {
            names.add(game.gName);
        }
        JSONObject payload = new JSONObject();
        payload.put("games", names);
        try {
            cm.sendAnswer("#save_guid_aliases_request:" + settings.pcGuid + ":" + settings.sessionUUID + ":" + payload.toJSONString());
            v2Loger.message(v2Message.newMessage("Запрошены серверные gGuid игр"));
        } catch (Exception e) {
            // asked again when the connection is made
            v2Loger.message(v2Message.newAlarm("не удалось запросить серверные gGuid игр", e));
        }
    }

    /**
     * Each gGuid of the map goes to the game it names; a game the map doesn't name keeps none.
     */
    private void applySaveGuidMap(TreeSet<v2GameInfo> games, Map<String, Set<String>> map) {
        for (String gGuid : map.keySet()) {
            v2GameInfo game = v2GamesMapLoader.findGameByGuidOrAliases(games, gGuid, map);
            if (game != null && !gGuid.equals(game.gGuid)) {
                game.gGuid = gGuid;
                v2Loger.message(v2Message.newMessage("Игра " + game.gName + " получила gGuid " + gGuid));
            }
        }
        for (v2GameInfo game : games) {
            if (game.gGuid == null) {
                v2Loger.message(v2Message.newMessage("Игре " + game.gName + " серверный gGuid не назначен"));
            }
        }
    }

    @Override
    public void onProcessListUpdate(v2Listener.ProcessListUpdateEvent event) {
        if (!settings.procsActions) {
            return;
        }
        if (processReactions == null) {
            processReactions = readProcessReactions(Paths.get("processes.txt"));
        }
        for (ProcessReaction reaction : processReactions) {
            for (v2ProcessInfo proc : reaction.due(event.procs())) {
                react(reaction, proc);
            }
        }
    }

    /**
     * The lines of processes.txt that parse; a wrong line is logged and left out.
     */
    static List<ProcessReaction> readProcessReactions(Path file) {
        List<ProcessReaction> reactions = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("не удалось прочитать " + file, e));
            return reactions;
        }
        for (String line : lines) {
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                reactions.add(ProcessReaction.parse(line));
            } catch (IllegalArgumentException e) {
                v2Loger.message(v2Message.newError("неверная строка в " + file + ": " + line, e));
            }
        }
        v2Loger.message(v2Message.newMessage("Реакций на процессы: " + reactions.size()));
        return reactions;
    }

    private void react(ProcessReaction reaction, v2ProcessInfo proc) {
        try {
            switch (reaction.kind) {
                case KILL -> {
                    v2Loger.message(v2Message.newMessage("Завершаем процесс " + reaction.exe + " (pid " + proc.pid + ")"));
                    v2Utils.killProc(reaction.exe);
                }
                case CLOSE -> {
                    v2Loger.message(v2Message.newMessage("Закрываем окно " + proc.hwnd + " процесса " + reaction.exe));
                    User32.INSTANCE.PostMessage(windowHandle(proc.hwnd), WinUser.WM_CLOSE, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
                }
                case KEYS -> {
                    v2Loger.message(v2Message.newMessage("Нажимаем " + reaction.keys + " в окне " + proc.hwnd + " процесса " + reaction.exe));
                    sendKeys(windowHandle(proc.hwnd), reaction.keys);
                }
                case SPLASH -> {
                    v2Loger.message(v2Message.newMessage("Заставка на " + reaction.number + " сек. для " + reaction.exe));
                    showNotification(reaction.text, reaction.number);
                }
            }
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("не удалась реакция на процесс " + reaction.exe, e));
        } catch (LinkageError e) {
            v2Loger.message(v2Message.newError("не удалась реакция на процесс " + reaction.exe, new Exception(e)));
        }
    }

    /**
     * The hwnd as the process list gives it, decimal or 0x-hex.
     */
    private static WinDef.HWND windowHandle(String hwnd) {
        return new WinDef.HWND(Pointer.createConstant(Long.decode(hwnd.trim())));
    }

    /**
     * The window is brought to the front, then each key is pressed and released in turn.
     */
    private static void sendKeys(WinDef.HWND window, List<Win32VK> keys) throws InterruptedException {
        User32.INSTANCE.SetForegroundWindow(window);
        for (Win32VK key : keys) {
            Thread.sleep(200);
            for (boolean up : new boolean[]{false, true}) {
                WinUser.INPUT input = new WinUser.INPUT();
                input.type = new WinDef.DWORD(WinUser.INPUT.INPUT_KEYBOARD);
                input.input.setType(WinUser.KEYBDINPUT.class);
                input.input.ki.wVk = new WinDef.WORD(key.code);
                input.input.ki.dwFlags = new WinDef.DWORD(up ? WinUser.KEYBDINPUT.KEYEVENTF_KEYUP : 0);
                User32.INSTANCE.SendInput(new WinDef.DWORD(1), new WinUser.INPUT[]{input}, input.size());
            }
        }
    }

    /**
     * The splash for long starting games: notifications/notification.png with the text under it,
     * over the whole screen for the given seconds.
     */
    private static void showNotification(String text, int seconds) {
        SwingUtilities.invokeLater(() -> {
            JWindow window = new JWindow();
            JPanel root = new JPanel(new BorderLayout(0, 24));
            root.setBackground(Color.BLACK);
            root.setBorder(new EmptyBorder(24, 24, 48, 24));
            root.add(new JLabel(new ImageIcon("notifications/notification.png")), BorderLayout.CENTER);
            JLabel label = new JLabel(text, SwingConstants.CENTER);
            label.setForeground(Color.WHITE);
            label.setFont(new Font(Font.DIALOG, Font.BOLD, 36));
            root.add(label, BorderLayout.SOUTH);
            window.setContentPane(root);
            window.setAlwaysOnTop(true);
            window.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
            window.setVisible(true);
            Timer timer = new Timer(seconds * 1000, e -> window.dispose());
            timer.setRepeats(false);
            timer.start();
        });
    }

    /**
     * One line of processes.txt, in the formats of the settings window's help text:
     * "<exe>" kill; "<exe>|N" close the first N windows; "<exe>|N|[TAB,ENTER,...]" press the keys
     * in the first N windows; "<exe>|N|<text>" splash with the text for N seconds. Windows and
     * splashes are counted per process (pid).
     */
    static final class ProcessReaction {
        enum Kind {KILL, CLOSE, KEYS, SPLASH}

        final String exe;
        final Kind kind;
        final int number;
        final String text;
        final List<Win32VK> keys;
        /**
         * pid -> the windows (hwnd) reacted to; for a splash, the pids it was shown for.
         */
        private final Map<String, Set<String>> done = new HashMap<>();

        private ProcessReaction(String exe, Kind kind, int number, String text, List<Win32VK> keys) {
            this.exe = exe;
            this.kind = kind;
            this.number = number;
            this.text = text;
            this.keys = keys;
        }

        static ProcessReaction parse(String line) {
            String[] parts = line.split("\\|", 3);
            String exe = parts[0].trim();
            if (exe.isEmpty()) {
                throw new IllegalArgumentException("не указан исполняемый файл");
            }
            if (parts.length == 1) {
                return new ProcessReaction(exe, Kind.KILL, 0, "", List.of());
            }
            int number = Integer.parseInt(parts[1].trim());
            if (number < 1) {
                throw new IllegalArgumentException("число должно быть больше нуля: " + number);
            }
            if (parts.length == 2) {
                return new ProcessReaction(exe, Kind.CLOSE, number, "", List.of());
            }
            String third = parts[2].trim();
            if (!third.startsWith("[") || !third.endsWith("]")) {
                return new ProcessReaction(exe, Kind.SPLASH, number, third, List.of());
            }
            List<Win32VK> keys = new ArrayList<>();
            for (String key : third.substring(1, third.length() - 1).split(",")) {
                switch (key.trim().toUpperCase(Locale.ROOT)) {
                    case "TAB" -> keys.add(Win32VK.VK_TAB);
                    case "ENTER" -> keys.add(Win32VK.VK_RETURN);
                    default -> throw new IllegalArgumentException("допустимы только TAB и ENTER: " + key.trim());
                }
            }
            return new ProcessReaction(exe, Kind.KEYS, number, "", keys);
        }

        /**
         * The entries of this process list to react to now, counted as reacted to: the first one
         * for kill (each list while the exe runs), a process's first N windows for close and keys,
         * once per process for the splash. A window is an entry with an hwnd other than 0.
         */
        List<v2ProcessInfo> due(Collection<v2ProcessInfo> procs) {
            List<v2ProcessInfo> result = new ArrayList<>();
            for (v2ProcessInfo proc : procs) {
                if (!FilenameUtils.getName(proc.exe).equalsIgnoreCase(exe)) {
                    continue;
                }
                switch (kind) {
                    case KILL -> {
                        // taskkill /IM ends every process of the exe at once
                        result.add(proc);
                        return result;
                    }
                    case SPLASH -> {
                        if (done.putIfAbsent(proc.pid, Set.of()) == null) {
                            result.add(proc);
                        }
                    }
                    case CLOSE, KEYS -> {
                        if (proc.hwnd.isEmpty() || proc.hwnd.equals("0")) {
                            continue;
                        }
                        Set<String> windows = done.computeIfAbsent(proc.pid, k -> new HashSet<>());
                        if (windows.size() < number && windows.add(proc.hwnd)) {
                            result.add(proc);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * The size poll of the MTS distribution: MTSUpdate.ps1 (in the bot's folder) runs when the
     * size differs from the last one seen; the first size only sets it.
     */
    @Override
    public void onMTSUpdate(String newLen) {
        if (newLen == null || newLen.trim().isEmpty()) {
            return;
        }
        String len = newLen.trim();
        String last = lastMTSLen;
        lastMTSLen = len;
        if (last == null) {
            v2Loger.message(v2Message.newMessage("Размер дистрибутива МТС: " + len));
            return;
        }
        if (last.equals(len)) {
            return;
        }
        v2Loger.message(v2Message.newMessage("Размер дистрибутива МТС изменился: " + last + " -> " + len + ", запускаем MTSUpdate.ps1"));
        String script = v2Utils.getRootPath(Main.class) + "\\MTSUpdate.ps1";
        Thread thread = new Thread(() -> {
            try {
                v2Utils.executePowerShell("Set-ExecutionPolicy -Scope Process -ExecutionPolicy Bypass -Force; & '" + script.replace("'", "''") + "'");
            } catch (Exception e) {
                v2Loger.message(v2Message.newError("не удалось выполнить " + script, e));
            }
        }, "MTSUpdate");
        thread.start();
    }

    // ===== save monitoring and YaPlay sessions =====

    private void startSaves() {
        // The YaPlay service comes first: the save queue asks it for the session's site ids.
        yaPlayService = new v2YaPlayService(this, settings);
        autoSaver = new v2AutoSaver(this, settings);
        // The listener starts the monitoring when the player comes in; Main never starts it.
        if (listener != null) {
            listener.addGamerInListener(autoSaver);
        } else {
            v2Loger.message(v2Message.newError("слушатель не создан, мониторинг сейвов не запустится при входе игрока", null));
        }
        autoSaver.startSaveQueueWorker();
    }

    private void onConnectedSaves() {
        if (autoSaver != null) autoSaver.notifyWssReady();
    }

    /**
     * The S3 endpoint and keys reached settings and minioStorageService is made.
     */
    private void onS3Ready() {
        if (autoSaver == null) return;
        autoSaver.notifyS3Ready();
        if (Boolean.TRUE.equals(settings.sendSavesToS3)) autoSaver.sendSavesToS3();
    }

    /**
     * The YaPlay data (setup key, management address) reached settings.
     */
    private void onYaPlayData() {
        settings.onYaPlayDataGet();
        if (listener != null && yaPlayService != null) {
            listener.resetSteamRunningOnceOnStartup(yaPlayService::resetSteamRunningFlags);
        }
    }

    // ===== the window's actions =====

    /**
     * "Сохранить сейвы" (true) / "Восстановить сейвы" (false): each game's saves folder is copied
     * into <folder>/<game name> or back out of it (robocopy /MIR; a folder of the admin user
     * through the elevated copy), off the Swing thread; the result is shown in a dialog.
     */
    public void gamesSavesBackup(String folder, boolean saveTrue_restoreFalse) {
        TreeSet<v2GameInfo> games = settings.games;
        if (folder == null || folder.trim().isEmpty() || games == null) {
            JOptionPane.showMessageDialog(null, games == null ? "Библиотека игр еще не прочитана" : "Не указана папка настоечных сейвов",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String action = saveTrue_restoreFalse ? "Сохранение сейвов в " : "Восстановление сейвов из ";
        Thread thread = new Thread(() -> {
            v2Loger.message(v2Message.newMessage(action + folder));
            int copied = 0;
            List<String> skipped = new ArrayList<>();
            List<String> failed = new ArrayList<>();
            for (v2GameInfo game : games) {
                if (game.sPath == null || game.sPath.trim().isEmpty()) {
                    continue;
                }
                Path saves = Paths.get(v2SaveFolderService.resolveSavePath(game.sPath)).toAbsolutePath().normalize();
                Path copy = Paths.get(folder.trim(), game.gName.replaceAll("[\\\\/:*?\"<>|]", "_")).toAbsolutePath().normalize();
                boolean admin = v2SaveFolderService.isAdminSavePath(saves, settings);
                boolean sourceExists = saveTrue_restoreFalse
                        ? (admin ? v2SaveFolderService.pathExists(game.sPath, settings) : Files.isDirectory(saves))
                        : Files.isDirectory(copy);
                if (!sourceExists) {
                    skipped.add(game.gName);
                    continue;
                }
                String source = (saveTrue_restoreFalse ? saves : copy).toString();
                String target = (saveTrue_restoreFalse ? copy : saves).toString();
                v2SaveFolderService.SyncResult result = admin
                        ? v2SaveFolderService.syncFoldersElevated(source, target, settings.adminUser.trim(), saveTrue_restoreFalse)
                        : v2SaveFolderService.syncFolders(source, target);
                if (result.isSuccess()) {
                    copied++;
                    v2Loger.message(v2Message.newMessage(game.gName + ": " + source + " -> " + target + ". " + result.reportOK()));
                } else {
                    failed.add(game.gName + ": " + result.reportError());
                    v2Loger.message(v2Message.newError(game.gName + ": " + source + " -> " + target + ". " + result.reportError(), null));
                }
            }
            StringBuilder report = new StringBuilder(action + folder + " завершено. Игр: " + copied);
            if (!skipped.isEmpty()) {
                report.append(saveTrue_restoreFalse ? "\nНет папки сейвов: " : "\nНет копии сейвов: ").append(String.join(", ", skipped));
            }
            if (!failed.isEmpty()) {
                report.append("\nОшибки:\n").append(String.join("\n", failed));
            }
            v2Loger.message(v2Message.newMessage(report.toString()));
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, report.toString(), "Настроечные сейвы",
                    failed.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE));
        }, "GamesSavesBackup");
        thread.start();
    }

    /**
     * A Windows shortcut lnk to target, made by WScript.Shell through PowerShell.
     */
    public static void createShortcut(String target, String lnk, String workingDir, String icon) throws Exception {
        // single quotes are doubled so the paths stay literal inside PowerShell '...' strings
        String psCommand = String.format(
                "$s = (New-Object -ComObject WScript.Shell).CreateShortcut('%s'); $s.TargetPath = '%s'; "
                        + "$s.WorkingDirectory = '%s'; $s.IconLocation = '%s'; $s.Save()",
                lnk.replace("'", "''"), target.replace("'", "''"),
                workingDir.replace("'", "''"), icon.replace("'", "''"));
        v2Utils.executePowerShell(psCommand);
        if (!new File(lnk).isFile()) throw new java.io.IOException("ярлык не создан: " + lnk);
    }
}
