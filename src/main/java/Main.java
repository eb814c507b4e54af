import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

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
            System.exit(1);
        }
        v2WallpaperFiles.syncMtsWallpapers(settings);

        startGameLibraryAndListener();
        startSaves();
        startConnection();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopWorkers));
    }

    private void stopWorkers() {
        if (listener != null) listener.interrupt();
        if (autoSaver != null) autoSaver.interrupt();
    }

    // ===== error reports (D7) =====

    private void startErrorReports() {
        v2Loger.addOnErrorListener(new v2Sender(settings));
    }

    // ===== the bot server connection and its commands (B1-B13, D6) =====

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

    // ===== the game library and the listener (D1-D4) =====

    private void startGameLibraryAndListener() {
    }

    private void onConnectedGameLibrary() {
    }

    /**
     * #save_guid_aliases_answer: the server's gGuid map for the games.
     */
    private void onSaveGuidAliasesAnswer(v2ServerMessage message) {
    }

    /**
     * The game library changed (#lib): settings.games is read again.
     */
    private void reloadGames() {
    }

    @Override
    public void onProcessListUpdate(v2Listener.ProcessListUpdateEvent event) {
    }

    @Override
    public void onMTSUpdate(String newLen) {
    }

    // ===== save monitoring and YaPlay sessions (D5, C1-C5) =====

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

    // ===== the window's actions (A4, A10) =====

    public void gamesSavesBackup(String folder, boolean saveTrue_restoreFalse) {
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
        if (!new java.io.File(lnk).isFile()) throw new java.io.IOException("ярлык не создан: " + lnk);
    }
}
