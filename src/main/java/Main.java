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
public class Main extends JFrame implements v2ConnectionManager.ConnectionListener {
    public static Main app;
    public static Path savesDoctorTempStoragePath;

    public volatile MinioStorageService minioStorageService;
    public volatile v2YaPlayService yaPlayService;
    public v2Settings settings;
    public v2ConnectionManager connectionManager;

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
    }

    // ===== the bot server connection =====

    @Override
    public void onConnected() {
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

    // ===== the window's actions =====

    public void gamesSavesBackup(String folder, boolean saveTrue_restoreFalse) {
    }

    public static void createShortcut(String target, String lnk, String workingDir, String icon) throws Exception {
    }
}
