/*
 * Starts the bot: it loads settings from the bot folder, checks the video and log folders, zips
 * logs and connects an error sender. It then downloads a check file and either runs a setup
 * installer or launches the bot jar. Problems found before file logging is set up are gathered in
 * a list and logged only after that setup. The download-and-launch block is tried up to three
 * times, and success returns at once. Only after three failures is a crash report sent, and its
 * sent-callback ends the process with exit code 1.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Objects;

public class Updater implements v2Sender.OnSentListener {
    protected final static String version = "4.2.0";

    protected static String rootPath = v2Utils.getRootPath(Updater.class);
    public static final String pathToYaEyeBot = "../YaEyeBot/";
    protected static String downloadSetupURL = "https://updates.example/d/YaEyeBot_Setup.exe";
    protected static String downloadCheckURL = "https://updates.example/d/YaEyeBotCheckDataOnline.txt";

    public static Updater app;
    public void start() {
        var messages = new ArrayList<v2Message>();
        try {
            // If this throws, the null check below skips the folder checks and log zipping, but
            // the sender is still built from whatever settings holds.
            v2Loger.settings = new v2Settings(null, pathToYaEyeBot);
            v2Loger.settings.videoPath = rootPath;
        } catch (Exception e) {
            messages.add(v2Message.newCrash("не прочитались настройки", e));
        }

        if (v2Loger.settings != null) {
            messages.addAll(v2Utils.checkVideoFolder(
                    v2Loger.settings.videoPath,
                    new Path[]{
                            Paths.get(v2Loger.settings.videoPath, "logs"),
                            Paths.get(v2Loger.settings.videoPath, "logs\\latest")
                    }
            ));

            messages.addAll(v2Loger.zipLogs());
        }

        var sender = new v2Sender(v2Loger.settings);
        sender.addOnSendListener(this);

        v2Loger.addOnErrorListener(sender);

        try {
            v2Loger.logToFiles();
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm("не удалось перенаправить вывод логов в файл", e));
        }


        for (var m : messages) {
            v2Loger.message(m);
        }

        // Download, parse and launch errors all land in the catch below, which logs a 1-based
        // attempt number: the first failure reports 1.
        for (int tryNum = 0; tryNum < 3; tryNum++) {
            try {
                v2Loger.message(v2Message.newMessage("Качаем проверочные данные"));

                URI uriCheck = new URI(downloadCheckURL);
                String fnCheckData = "YaEyeBotCheckDataOnline.txt";
                v2Utils.downloadFileWithRetry(uriCheck, fnCheckData, 10, 5);

                // Check file layout: the first line is ignored and the second is the expected
                // checksum. Excluded paths follow up to a line "#", and every remaining line is a
                // file to copy. With no "#" line, filesToCopy stays empty. A file with only one
                // line gives a null checksum, which never equals a number string, so an update is
                // required.
                var reader = new BufferedReader(new FileReader(fnCheckData));
                reader.readLine(); // first line is skipped
                String checkSumYaEyeBot = reader.readLine();

                String line;
                var excludeFiles = new ArrayList<String>();
                while ((line = reader.readLine()) != null) {
                    if (line.equals("#")) break;
                    excludeFiles.add(line);
                }

                var filesToCopy = new ArrayList<String>();
                while ((line = reader.readLine()) != null) {
                    filesToCopy.add(line);
                }

                reader.close();

                v2Loger.message(v2Message.newMessage("Получаем текущие проверочные данные"));
                var botCheckData = new v2BotCheckData(new File(pathToYaEyeBot), excludeFiles);
                v2Loger.message(v2Message.newMessage("Было/стало: контрольная сумма (" + checkSumYaEyeBot + "/" + botCheckData.checkSum + ")"));
                // The comparison is textual against the decimal form of the local sum, so a
                // downloaded "0123" versus a local 123 counts as different and triggers an update.
                boolean botNeedUpdate = !(Objects.equals(checkSumYaEyeBot, Long.toString(botCheckData.checkSum)));
                v2Loger.message(v2Message.newMessage("Обновление " + (botNeedUpdate ? "требуется" : "НЕ требуется")));

                // Copying runs in both branches, before the installer or jar starts; a failed copy
                // is logged and the remaining files are still tried.
                for (var file : filesToCopy) {
                    try {
                        v2Utils.copyFileToDir(file, pathToYaEyeBot);
                    } catch (Exception e) {
                        v2Loger.message(v2Message.newAlarm("не удалось скопировать " + file + " в " + pathToYaEyeBot, e));
                    }
                }

                if (botNeedUpdate) {
                    v2Loger.message(v2Message.newMessage("Запускаем обновление"));
                    URI uriSetup = new URI(downloadSetupURL);
                    String fnSetup = "YaEyeBot_Setup.exe";
                    v2Utils.downloadFileWithRetry(uriSetup, fnSetup, 10, 5);
                    // The installer runs from rootPath with a silent flag and is not waited on;
                    // this branch does not launch the jar itself.
                    new ProcessBuilder(rootPath + "\\" + fnSetup, "/VERYSILENT").start();
                } else {
                    v2Loger.message(v2Message.newMessage("Просто запускаем бота"));
                    v2Utils.executeJar(pathToYaEyeBot, "YaEyeBot.jar");
                }
                return;
            } catch (Exception e) {
                v2Loger.message(v2Message.newAlarm("Попытка " + (tryNum + 1) + " запуска бота не удалась", e));
            }
        }

        // Reached only when all three attempts threw.
        sender.sendCrash();
    }

    public static void main(String[] args) {
        app = new Updater();
        app.start();
    }

    @Override
    public void onFirstDataSent() {
    }

    @Override
    public void onCrashSent() {
        // Exit code 1 marks the run as failed once the crash report has gone out.
        System.exit(1);
    }
}
