import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.JFrame;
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

    private void startConnection() {
    }

    @Override
    public void onConnected() {
        onConnectedSaves();
        onConnectedGameLibrary();
    }

    @Override
    public void onServerMessage(v2ServerMessage message) {
    }

    @Override
    public void onConnectionFailed() {
    }

    public boolean sendWssMessage(String message) {
        return false;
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
