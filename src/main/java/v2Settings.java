/*
 * Loads the program's settings from settings.json and the previous session's identifiers from
 * LastSession.json into public fields, which worker threads and the rest of the program read, and
 * builds a tabbed Swing editor over those fields. The constructor does all loading, initWindow
 * sets up tray handling and calls initFace to build the form, and showFirstTime then either shows
 * the window or parks it in the tray. Pressing the approve button validates the form, rewrites
 * settings.json, copies it and processes.txt to ../YaEyeBotUpdater/ and exits the JVM. Background
 * threads install or remove the local host download and the dispatcher service, and always post
 * button updates back to the event thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * json-simple's JSONObject extends a raw HashMap, so every put below raises an unchecked warning;
 * this annotation silences them for the whole class.
 */
@SuppressWarnings("unchecked")

public class v2Settings extends JFrame {
    /**
     * These bounds clamp the loaded yaPlayLaunchMessageSeconds and serve as the spinner's minimum
     * and maximum, so a stored 5 becomes 10 and a stored 90 becomes 40.
     */
    private static final int MIN_LAUNCH_MESSAGE_SECONDS = 10;
    private static final int MAX_LAUNCH_MESSAGE_SECONDS = 40;

    //остальные переменные проги
    public final String dbPathDefault = System.getenv("USERPROFILE") + "\\AppData\\Local\\rds-wrtc\\UserGame.db";
    /**
     * Built from the jar's root folder, so dstPathDefault below becomes that root plus
     * \video\saves; both are used only when the matching key in settings.json is empty or absent.
     */
    public final String videoPathDefault = v2Utils.getRootPath(Main.class) + "\\video";
    public final String dstPathDefault = videoPathDefault + "\\saves";
    /**
     * Generated once per instance and written to LastSession.json by saveLastSessionData, where
     * the next run reads it back as lastSessionUUID.
     */
    public String sessionUUID = UUID.randomUUID().toString(); //не обнулять
    /**
     * Set only when the constructor receives a non-null app, in the pattern
     * day.month.year_hour.minute, and saved alongside sessionUUID.
     */
    public String sessionTime;
    /**
     * Starts empty and is persisted as lastGamerInTime whenever saveLastSessionData runs.
     */
    public String gamerInTime = "";

    //поля для таск-потоков
    public volatile boolean pcStatusBusy = false;
    /**
     * The shown code never fills this set; its ordering comes from v2GameInfo, whose code is not
     * given here.
     */
    public TreeSet<v2GameInfo> games;
    /**
     * These S3 fields keep their initial values here: settings.json neither loads nor saves them
     * in this class.
     */
    public String endpointS3 = "";
    public String accessKeyS3 = "";
    public String secretKeyS3 = "";
    public Boolean sendSavesToS3 = false;
    public v2Hardware hw;

    //параметры – основные
    public String pcName;
    public String mtsName;
    public String userId;
    /**
     * Loaded through Byte.valueOf with a default of 20, and written back as a string by both save
     * methods; the constructor reads it back through toString, so either form works.
     */
    public Byte timeout;
    public String dbPath;
    public String pcGuid;
    public Boolean video;
    public Boolean downscale2KToFHD;
    public String videoPath;
    public Boolean chat;
    public Byte fps;
    public Integer duration;
    public Byte videosLifeDays;
    public Boolean saves;
    public String dstPath;
    /**
     * Passed through v2SaveFolderService.normalizeCompareMode on load and on every save; the combo
     * box on the saves tab sets it to exactly "metadata" or "crc".
     */
    public String savesCompareMode = "metadata";//metadata / crc
    /**
     * Neither loaded from nor saved to settings.json, so edits made through the backup path field
     * last only for this run.
     */
    public String bckpPath = "D:\\__BCKP";
    public Byte savesLifeDays;
    /**
     * Label text on the saves tab treats offset as minutes and intervalOfChecking as seconds.
     */
    public Integer offset;
    public Integer intervalOfChecking;
    public Boolean hardware;
    public Boolean hwiShort;
    public Boolean autoUpdateMTS;
    public Boolean restartIfNotWorking;
    /**
     * No control in initFace edits minutesToRestart, so it keeps whatever the constructor loaded
     * (60 if absent) and is written back unchanged.
     */
    public Integer minutesToRestart;
    //параметры - доп.
    public Boolean procsActions;
    public volatile String rdsWrtcPath = "";
    public String yaPlayHostPath;
    public String adminUser;
    /**
     * Left empty here; on a failed first host launch a blank value selects the message asking to
     * publish the PC first.
     */
    public String yaPlayHostSetupKey = "";
    /**
     * Decides whether yaPlayApolloButton starts enabled, and is flipped to true and persisted only
     * by markYaPlayHostFirstLaunchDone.
     */
    public Boolean yaPlayHostFirstLaunchDone = false;
    public String yaPlayOnStartPath;
    public String yaPlayOnStopIdlePath;
    /**
     * Defaults to true because the constructor treats an absent key as true, unlike the other
     * flags, which default to false.
     */
    public Boolean yaplayShowWallpaper = true;
    public Boolean yaPlayShutdownSteam = false;
    /**
     * Volatile because the spinner listener writes it on the event thread while other threads may
     * read it; the constructor keeps it within 10..40.
     */
    public volatile int yaPlayLaunchMessageSeconds;
    public Boolean replaceMtsWallpapers = false;
    public String mtsImagesPath = "";
    public String yaPlayManagementUrl = "";
    public volatile boolean yaPlayDataReceived = false;//true после получения данных YaPlay
    /**
     * Changes only through sessionStateChange, which logs each real transition.
     */
    public volatile v2SessionState sessionState = v2SessionState.IDLE;

    /**
     * Synchronized on this instance, the same monitor the settings-file writers use. A null target
     * means IDLE, and the log line is written only when the state actually changes: going from
     * IDLE to IDLE is silent, while IDLE to any other state logs both names and the reason.
     */
    public synchronized void sessionStateChange(v2SessionState targetState, String reason) {
        v2SessionState target = targetState == null ? v2SessionState.IDLE : targetState;
        if (sessionState != target) {
            v2Loger.message(v2Message.newMessage("Состояние сессии: " + sessionState + " -> " + target + " (" + reason + ")"));
        }
        sessionState = target;
    }

    //основные поля прилы
    private final Main app;
    /**
     * Stays null if the tray image cannot be loaded; addToTray then fails inside its own try and
     * only logs.
     */
    private TrayIcon trayIcon;
    /**
     * Kept as fields so refreshYaPlayFirstLaunchButton and markYaPlayHostFirstLaunchDone can reach
     * them; both are null until initFace creates them and are checked for null before use.
     */
    private JButton yaPlayFirstLaunchButton;
    private JButton yaPlayApolloButton;
    /**
     * Fetched during construction; on platforms without tray support SystemTray.getSystemTray
     * throws UnsupportedOperationException, so the constructor fails there.
     */
    private final SystemTray systemTray = SystemTray.getSystemTray();
    /**
     * Public and never reset, so the tray balloon appears only on the first minimize during the
     * life of this instance.
     */
    public boolean trayMessageShown = false;
    /**
     * Filled from LastSession.json before the current session overwrites that file; each of the
     * three is "" when the key is missing or the file cannot be read.
     */
    public String lastSessionUUID;
    public String lastSessionTime;
    public String lastGamerInTime;

    //конструктор и рабочие методы
    public v2Settings(Main app, String path) throws Exception {
        // Sets the window title, then loads the previous session, stamps and saves the current
        // one, and finally parses settings.json; the order keeps the old session values readable
        // before saveLastSessionData replaces the file.
        super("Отслеживание ПК v4.3.35");
        this.app = app;
        //получаем данные прошлой сессии
        try {
            // The file name is appended directly to path, so path must end with a separator or be
            // empty; for example "C:\\bot\\" reads C:\bot\LastSession.json, while
            // saveLastSessionData always writes to the working directory.
            JSONParser parser = new JSONParser();
            Object obj;
            try (FileReader fr = new FileReader(path + "LastSession.json")) {
                obj = parser.parse(fr);
            }
            JSONObject jsonObject = (JSONObject) obj;
            lastSessionUUID = jsonObject.get("lastSessionUUID") != null ? jsonObject.get("lastSessionUUID").toString() : "";
            lastSessionTime = jsonObject.get("lastSessionTime") != null ? jsonObject.get("lastSessionTime").toString() : "";
            lastGamerInTime = jsonObject.get("lastGamerInTime") != null ? jsonObject.get("lastGamerInTime").toString() : "";
        } catch (Exception e) {
            // Any failure, such as a missing file, bad JSON, or a top-level value that is not an
            // object, leaves all three previous-session values empty instead of stopping
            // construction.
            lastSessionUUID = ""; lastSessionTime = ""; lastGamerInTime = "";
        }
        //формируем данные текущей сессии
        if (app != null) {
            // Runs only with a real app; saveLastSessionData immediately overwrites
            // LastSession.json with the new UUID, this timestamp and an empty gamerInTime.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy_HH.mm"); sessionTime = formatter.format(new Date());
            saveLastSessionData();
        }
        //парсим настройки из settings.json
        JSONParser parser = new JSONParser();
        // Unlike LastSession.json, any failure here, such as a missing file, bad JSON or a failed
        // cast, propagates out of the constructor, because no catch surrounds this part.
        FileReader fr = new FileReader("settings.json");
        Object obj = parser.parse(fr);
        fr.close();
        JSONObject jsonObject = (JSONObject) obj;
        // Every string setting follows this pattern: a missing key gives "", and toString accepts
        // both JSON strings and numbers.
        pcName = jsonObject.get("pcName") != null ? jsonObject.get("pcName").toString() : "";
        mtsName = jsonObject.get("mtsName") != null ? jsonObject.get("mtsName").toString() : "";
        userId = jsonObject.get("userId") != null ? jsonObject.get("userId").toString() : "";
        // Byte.valueOf parses the text form, so "20" and 20 both load, while "300" throws
        // NumberFormatException and stops construction.
        timeout = (jsonObject.get("timeout") != null) ? Byte.valueOf(jsonObject.get("timeout").toString()) : 20;
        dbPath = jsonObject.get("dbPath") != null ? jsonObject.get("dbPath").toString() : "";
        // An empty or absent dbPath falls back to dbPathDefault. videoPath and dstPath
        // follow the same rule with their own defaults.
        this.dbPath = dbPath.isEmpty() ? dbPathDefault : dbPath;
        pcGuid = jsonObject.get("pcGuid") != null ? jsonObject.get("pcGuid").toString() : "";
        yaPlayHostPath = jsonObject.get("yaPlayHostPath") != null ? jsonObject.get("yaPlayHostPath").toString() : "";
        adminUser = jsonObject.get("adminUser") != null ? jsonObject.get("adminUser").toString() : "";
        Object yaPlayHostFirstLaunchDoneValue = jsonObject.get("yaPlayHostFirstLaunchDone");
        // Accepts a JSON boolean, or text equal to "1" or "true" in any case; for example true,
        // "TRUE" and the number 1 all give true, while "0", "yes" or a missing key give false.
        yaPlayHostFirstLaunchDone = yaPlayHostFirstLaunchDoneValue instanceof Boolean ? (Boolean) yaPlayHostFirstLaunchDoneValue :
                yaPlayHostFirstLaunchDoneValue != null && (Objects.equals(yaPlayHostFirstLaunchDoneValue.toString(), "1") || "true".equalsIgnoreCase(yaPlayHostFirstLaunchDoneValue.toString()));
        yaPlayOnStartPath = jsonObject.get("yaPlayOnStartPath") != null ? jsonObject.get("yaPlayOnStartPath").toString() : "";
        yaPlayOnStopIdlePath = jsonObject.get("yaPlayOnStopIdlePath") != null ? jsonObject.get("yaPlayOnStopIdlePath").toString() : "";
        // An absent key gives true, while a present key is true only when its text is exactly "1",
        // so "true" or "0" both turn wallpapers off.
        yaplayShowWallpaper = jsonObject.get("yaplayShowWallpaper") == null || Objects.equals(jsonObject.get("yaplayShowWallpaper").toString(), "1");
        yaPlayShutdownSteam = jsonObject.get("yaPlayShutdownSteam") != null && Objects.equals(jsonObject.get("yaPlayShutdownSteam").toString(), "1");
        // A missing key falls back to the minimum of 10; text that is not an integer throws and
        // stops construction.
        int launchMessageSeconds = jsonObject.get("yaPlayLaunchMessageSeconds") != null
                ? Integer.parseInt(jsonObject.get("yaPlayLaunchMessageSeconds").toString()) : MIN_LAUNCH_MESSAGE_SECONDS;
        // Clamps the value into 10..40, so 5 becomes 10, 25 stays 25 and 90 becomes 40, which
        // keeps it valid for the SpinnerNumberModel built in initFace.
        yaPlayLaunchMessageSeconds = Math.max(MIN_LAUNCH_MESSAGE_SECONDS, Math.min(MAX_LAUNCH_MESSAGE_SECONDS, launchMessageSeconds));
        replaceMtsWallpapers = jsonObject.get("replaceMtsWallpapers") != null && Objects.equals(jsonObject.get("replaceMtsWallpapers").toString(), "1");
        mtsImagesPath = jsonObject.get("mtsImagesPath") != null ? jsonObject.get("mtsImagesPath").toString() : "";
        // The JSON key is chatFlag, but it maps onto the chat field; both save methods write it
        // back under the same key.
        chat = jsonObject.get("chatFlag") != null && Objects.equals(jsonObject.get("chatFlag").toString(), "1");
        procsActions = jsonObject.get("procsActions") != null && Objects.equals(jsonObject.get("procsActions").toString(), "1");
        video = jsonObject.get("video") != null && Objects.equals(jsonObject.get("video").toString(), "1");
        downscale2KToFHD = jsonObject.get("downscale2KToFHD") != null && Objects.equals(jsonObject.get("downscale2KToFHD").toString(), "1");
        videoPath = jsonObject.get("videoPath") != null ? jsonObject.get("videoPath").toString() : "";
        this.videoPath = videoPath.isEmpty() ? videoPathDefault : videoPath;
        // fps, videosLifeDays and savesLifeDays go through Byte.valueOf, so values
        // above 127 stop the load. Their defaults are 1, 1 and 3.
        fps = jsonObject.get("fps") != null ? Byte.valueOf(jsonObject.get("fps").toString()) : 1;
        // Unlike the Byte fields, duration and the other Integer settings parse through
        // Integer.parseInt, so large values load but non-numeric text still throws.
        duration = jsonObject.get("duration") != null ? Integer.parseInt(jsonObject.get("duration").toString()) : 5;
        videosLifeDays = jsonObject.get("videosLifeDays") != null ? Byte.valueOf(jsonObject.get("videosLifeDays").toString()) : 1;
        saves = jsonObject.get("saves") != null && Objects.equals(jsonObject.get("saves").toString(), "1");
        dstPath = jsonObject.get("dstPath") != null ? jsonObject.get("dstPath").toString() : "";
        this.dstPath = dstPath.isEmpty() ? dstPathDefault : dstPath;
        // An absent key is fed in as "metadata" before normalization, so the stored mode is always
        // whatever normalizeCompareMode returns for that input.
        savesCompareMode = v2SaveFolderService.normalizeCompareMode(
                jsonObject.get("savesCompareMode") != null ? jsonObject.get("savesCompareMode").toString() : "metadata");
        // Defaults when absent: offset 10, intervalOfChecking 60, and minutesToRestart 60.
        offset = jsonObject.get("offset") != null ? Integer.parseInt(jsonObject.get("offset").toString()) : 10;
        intervalOfChecking = jsonObject.get("intervalOfChecking") != null ? Integer.parseInt(jsonObject.get("intervalOfChecking").toString()) : 60;
        savesLifeDays = jsonObject.get("savesLifeDays") != null ? Byte.valueOf(jsonObject.get("savesLifeDays").toString()) : 3;
        hardware = jsonObject.get("hardware") != null && Objects.equals(jsonObject.get("hardware").toString(), "1");
        hwiShort = jsonObject.get("hwiShort") != null && Objects.equals(jsonObject.get("hwiShort").toString(), "1");
        autoUpdateMTS = jsonObject.get("autoUpdateMTS") != null && Objects.equals(jsonObject.get("autoUpdateMTS").toString(), "1");
        restartIfNotWorking = jsonObject.get("restartIfNotWorking") != null && Objects.equals(jsonObject.get("restartIfNotWorking").toString(), "1");
        // Falls back to 60 when the key is absent; saves write it back as a string.
        minutesToRestart = jsonObject.get("minutesToRestart") != null ? Integer.parseInt(jsonObject.get("minutesToRestart").toString()) : 60;
    }

    /**
     * Must run after the constructor and before showFirstTime, since it creates trayIcon, wires
     * minimize-to-tray, builds the form through initFace and fixes the window size.
     */
    public void initWindow() {
        //отображение в трее
        v2Loger.message(v2Message.newMessage("Настраиваем отображение в трее"));
        // If icon.png is missing or unreadable, the exception is caught and logged, and the
        // window-state listener below is never registered, so minimizing then just iconifies the
        // window normally.
        try {
            trayIcon = new TrayIcon(ImageIO.read(new File ("icon.png")), "Отслеживание ПК");
            // The tray action restores the window and removes the icon. Minimizing does the
            // reverse.
            trayIcon.addActionListener(ev -> { setVisible(true); setState(JFrame.NORMAL); removeFromTray(); });
            // Only mouse movement matters here; each move over the icon resets the same tooltip
            // text.
            trayIcon.addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent ev) {}
                @Override
                public void mouseMoved(MouseEvent ev) {
                    trayIcon.setToolTip("Двойной щелчок - развернуть");
                }
            });
            addWindowStateListener(ev -> {
                // On minimize the window is hidden rather than left iconified, and the icon is
                // added to the tray; the tray action listener above undoes both steps.
                if (ev.getNewState() == ICONIFIED) {
                    setVisible(false);
                    addToTray();
                }
            });
        } catch (Exception e) {v2Loger.message(v2Message.newError("не удалось настроить отображение в трее", e));}
        //лицо прилы
        initFace();
        //размеры окна
        setSize(920, 650);
        // The 920x650 size is fixed; the GridBag layouts in initFace place content from the
        // top-left and do not adapt to resizing.
        setResizable(false);
        //зыкрытие прилы
        addWindowListener(new WindowListener() {
            // Closing the window ends the JVM at once, so edits that were never approved are lost;
            // only the approve button writes settings.json.
            @Override public void windowClosing(WindowEvent winEvent) {System.exit(0);}
            @Override public void windowActivated(WindowEvent winEvent) {}
            @Override public void windowClosed(WindowEvent winEvent) {}
            @Override public void windowDeactivated(WindowEvent winEvent) {}
            @Override public void windowDeiconified(WindowEvent winEvent) {}
            @Override public void windowIconified(WindowEvent winEvent) {}
            @Override public void windowOpened(WindowEvent winEvent) {}
        });
    }

    /**
     * Builds every control first, then lays them out into six tab panels plus an approve row. Many
     * controls are v2Bound* components tied to fields of this object by name, while file choosers
     * and listeners assign fields such as dbPath directly and mirror them into the text fields.
     */
    public void initFace() {
        // Writes straight to standard output with a date and time prefix rather than going through
        // v2Loger.
        System.out.printf("%1$tF %1$tT %2$s", new Date(), ":: создаем интерфейс пользователя\n");
        //навигация студия
        int inset = 4;
        //элементы
        JLabel shadowExLabel = new JLabel("Добавьте в исключения Shadow Defender: ");
        String shadowExHelp = "Папка YaEyeBot (но НЕ YaEyeBotUpdater!) должна быть полностью в исключениях программы восстановления начального состояния ПК";
        shadowExLabel.setForeground(Color.RED); shadowExLabel.setToolTipText(shadowExHelp);
        v2JHyperlink toYaEyeBotLink = new v2JHyperlink("\uD83D\uDCC1 Папка YaEyeBot", v2Utils.getRootPath(Main.class));
        toYaEyeBotLink.setToolTipText(shadowExHelp);
        JLabel pcNameLabel = new JLabel("Введите уникальное имя ПК");
        String pcNameHelp = "С этим именем ваш ПК будет отображаться в боте";
        pcNameLabel.setToolTipText(pcNameHelp);
        // An empty pcName is replaced by the local host name before pcNameField is built; if the
        // lookup fails, the error is logged and pcName stays empty, and the approve check then
        // rejects an empty field.
        if (Objects.equals(pcName, "")) try {pcName = InetAddress.getLocalHost().getHostName();} catch (UnknownHostException e) {v2Loger.message(v2Message.newError("не удалось получить имя ПК по умолчанию", e));}
        v2BoundTextField pcNameField = new v2BoundTextField(this, "pcName", 20); pcNameField.setToolTipText(pcNameHelp);
        // The key listener only blocks typed characters beyond 20; pasted text can exceed it,
        // which is why the approve handler checks the length again.
        pcNameField.addKeyListener(new TextMaxLengthVerifier(pcNameField, 20));
        JLabel pcGuidLabel = new JLabel("Введите ключ ПК из бота");
        v2BoundTextField pcGuidField = new v2BoundTextField(this, "pcGuid", 36);
        pcGuidField.addKeyListener(new TextMaxLengthVerifier(pcGuidField, 36));
        JButton pcGuidButton = new JButton("Разблокировать ввод");
        // The key field is editable only while pcGuid is empty; afterwards the user has to press
        // the unlock button, which enables it for the rest of this session.
        pcGuidField.setEnabled(pcGuid.isEmpty());//первый запуск
        pcGuidButton.addActionListener(e -> pcGuidField.setEnabled(true));
        JLabel mtsNameLabel = new JLabel("Введите имя ПК на МТС Fog Play");
        String mtsNameHelp = "Заполнение этого поля позволит вам привязать промо-ссылку (в боте) - и ваш ПК будет доступен на games-portal.example";
        mtsNameLabel.setForeground(Color.RED); mtsNameLabel.setToolTipText(mtsNameHelp);
        v2BoundTextField mtsNameField = new v2BoundTextField(this, "mtsName", 20); mtsNameField.setToolTipText(mtsNameHelp);
        mtsNameField.addKeyListener(new TextMaxLengthVerifier(mtsNameField, 20));
        JLabel userIdLabel = new JLabel("Введите id Вашего аккаунта в телеграмм");
        v2NumericTextField userIdField = new v2NumericTextField(this, "userId", 15);
        // The LONG verifier rejects empty input and anything outside the long range when focus
        // leaves the field.
        userIdField.setInputVerifier(new NumVerifier(NumVerifier.fieldType.LONG));
        v2JHyperlink goToBotHelp = new v2JHyperlink("\uD83E\uDD16 Узнать в боте", "https://t.me/SampleReportsHelper?start=hp");
        JLabel dbPathLabel = new JLabel("Путь к библиотеке игр МТС");
        // Disabled so the path changes only through the chooser below, which assigns dbPath and
        // updates the field text.
        v2BoundTextField dbPathField = new v2BoundTextField(this, "dbPath", 35); dbPathField.setEnabled(false);
        JButton dbPathButton = new JButton("Указать путь к библиотеке");
        dbPathButton.addActionListener(e -> {
            // The chooser opens at the current dbPath; adding the .db filter keeps the accept-all
            // filter available, so any file can still be chosen.
            JFileChooser fileChooser = new JFileChooser(dbPath);
            fileChooser.setDialogTitle("Укажите файл библиотеки игр UserGame.db");
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("SQLite база данных", "db"));
            int ret = fileChooser.showDialog(null, "Ok");
            // Only the Ok button returns APPROVE_OPTION; cancelling or closing the dialog leaves
            // dbPath and the field unchanged.
            if (ret == JFileChooser.APPROVE_OPTION) {dbPath = fileChooser.getSelectedFile().getAbsolutePath(); dbPathField.setText(dbPath);}
        });
        v2BoundCheckBox replaceMtsWallpapersCheckBox = new v2BoundCheckBox(this, "replaceMtsWallpapers", "Подменять обои МТС");
        JLabel mtsImagesPathLabel = new JLabel("Путь к папке images");
        v2BoundTextField mtsImagesPathField = new v2BoundTextField(this, "mtsImagesPath", 35);
        JButton mtsImagesPathButton = new JButton("Указать папку");
        mtsImagesPathButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser(mtsImagesPath);
            fileChooser.setDialogTitle("Укажите папку images МТС");
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int ret = fileChooser.showDialog(null, "Ok");
            if (ret == JFileChooser.APPROVE_OPTION) {
                mtsImagesPath = fileChooser.getSelectedFile().getAbsolutePath();
                mtsImagesPathField.setText(mtsImagesPath);
            }
        });
        // Enables or disables the images label, field and button together according to the
        // checkbox; the listener is attached before fireProgramAction is called.
        replaceMtsWallpapersCheckBox.addActionListener(e -> {
            boolean enabled = replaceMtsWallpapersCheckBox.isSelected();
            mtsImagesPathLabel.setEnabled(enabled);
            mtsImagesPathField.setEnabled(enabled);
            mtsImagesPathButton.setEnabled(enabled);
        });
        replaceMtsWallpapersCheckBox.fireProgramAction();
        v2BoundCheckBox chatCheckBox = new v2BoundCheckBox(this, "chat", "Позволить вызывать диалог с владельцем");
        v2BoundCheckBox procsActionsCheckBox = new v2BoundCheckBox(this, "procsActions", "Реагировать на указанные процессы");
        v2JHyperlink toProcsActions = new v2JHyperlink("\uD83D\uDCC4 Список процессов с настройками", "processes.txt");
        v2JHyperlink toNotifications = new v2JHyperlink("\uD83D\uDCC1 Папка с заставкой", "notifications");
        // A 20-row by 50-column read-only box that shows the syntax of processes.txt on the
        // process-reactions tab.
        JTextArea procsHelpBox = new JTextArea(20, 50);
        // The backslash at the end of the text block joins its last line, so the help text ends
        // without a trailing newline.
        procsHelpBox.setText("""
                        Галка включает реакции программы-датчика на те или иные процессы.
                        Задать их можно, кликнув на "Список процессов с настройками", в следующих форматах:
                        
                        <название исполняемого файла> - принудительное завершение
                        (для нежелательных процессов, например, браузеров),
                        
                        <название исполняемого файла>|<число закрытий> - закрытие первых N окон
                        (для предупреждений о старых видеодрайверах и т.п.),
                        
                        <название исполняемого файла>|<число реакций>|[{TAB,ENTER...}] - реакция на появление первых N окон
                        в виде эмуляции ввода TAB и/или ENTER в любой последовательности любое число раз (если простое закрытие невозможно),
                        
                        <название исполняемого файла>|<длительность показа заставки, сек.>|<сопроводительный текст> -
                        вывод заставки с текстом (для долго запускаемых игр).
                        В последнем случае вы также можете заменить стандартную картинку notification.png на свою (обязательно с тем же именем).
                        
                        Пример:
                        example1.exe
                        example2.exe|1
                        example3.exe|1|[TAB,TAB,ENTER]
                        example4.exe|10|Игра запустится через 2 минуты
                        
                        Здесь:
                        example1.exe будет завершаться как только будет обнаружен,
                        для example2.exe будет закрываться первое появившееся окно,
                        для example3.exe при появлении первого окна будут нажаты 2 раза TAB, а затем 1 раз ENTER,
                        для example4.exe на 10 сек. будет выводиться заставка с указанным текстом.\
                        """);
        procsHelpBox.setEditable(false); procsHelpBox.setLineWrap(true); procsHelpBox.setWrapStyleWord(true);
        procsHelpBox.setMargin(new Insets(inset, inset, inset, inset));
        // Non-opaque with a fully transparent background, so the panel color shows through behind
        // the help text.
        procsHelpBox.setOpaque(false); procsHelpBox.setBackground(new Color(0, 0, 0, 0));
        procsHelpBox.setMinimumSize(new Dimension(750, 200));
        v2BoundCheckBox videoCheckBox = new v2BoundCheckBox(this, "video", "Вести видеозапись сессий");
        v2BoundCheckBox downscale2KToFHDCheckBox = new v2BoundCheckBox(this, "downscale2KToFHD", "Приводить 2K к FHD при записи");
        downscale2KToFHDCheckBox.setToolTipText("Чуть выше нагрузка на видеокарту, но на 40% ниже нагрузка на проц");
        JLabel videoPathLabel = new JLabel("Папка для хранения видеозаписей сессий");
        v2BoundTextField videoPathField = new v2BoundTextField(this, "videoPath", 30); videoPathField.setEnabled(false);
        JButton videoPathButton = new JButton("Указать папку");
        videoPathButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser(videoPath);
            fileChooser.setDialogTitle("Укажите папку для хранения видеозаписей сессий");
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int ret = fileChooser.showDialog(null, "Ok");
            if (ret == JFileChooser.APPROVE_OPTION) {videoPath = fileChooser.getSelectedFile().getAbsolutePath(); videoPathField.setText(videoPath);}
        });
        JLabel fpsLabel = new JLabel("Частота кадров/сек. (рекомендуется менее 5)");
        v2NumericTextField fpsField = new v2NumericTextField(this, "fps", 3);
        fpsField.setInputVerifier(new NumVerifier(NumVerifier.fieldType.BYTE));
        JLabel durationLabel = new JLabel("Максимальная длительность одной видеозаписи (в минутах)");
        v2NumericTextField durationField = new v2NumericTextField(this, "duration", 3);
        durationField.setInputVerifier(new NumVerifier(NumVerifier.fieldType.INT));
        JLabel vldLabel = new JLabel("Длительность хранения видеозаписей (в днях) ");
        v2NumericTextField vldField = new v2NumericTextField(this, "videosLifeDays", 2);
        vldField.setInputVerifier(new NumVerifier(NumVerifier.fieldType.BYTE));
        // Toggles all six recording controls from the checkbox state; it is attached before
        // fireProgramAction, while the warning dialog listener is added only after that call.
        videoCheckBox.addActionListener(e -> {
            downscale2KToFHDCheckBox.setEnabled(videoCheckBox.isSelected());
            videoPathField.setEnabled(videoCheckBox.isSelected());
            videoPathButton.setEnabled(videoCheckBox.isSelected());
            fpsField.setEnabled(videoCheckBox.isSelected());
            durationField.setEnabled(videoCheckBox.isSelected());
            vldField.setEnabled(videoCheckBox.isSelected());
        });
        videoCheckBox.fireProgramAction();
        // Shows the exclusion warning only when the box becomes checked; unchecking it shows
        // nothing.
        videoCheckBox.addActionListener(e->{if (videoCheckBox.isSelected()) JOptionPane.showMessageDialog(null, """
                ⚠️ Необходимо включить выбранную папку в исключения ПО,
                сохраняющего дефолтное состояние ПК""");});
        v2BoundCheckBox savesCheckBox = new v2BoundCheckBox(this, "saves", "Хранить сейвы между сессиями");
        JLabel dstPathLabel = new JLabel("Папка для хранения сейвов");
        // Disabled for the same reason as dbPathField: dstPath changes only through the chooser,
        // which also updates the text.
        v2BoundTextField dstPathField = new v2BoundTextField(this, "dstPath", 35); dstPathField.setEnabled(false);
        JButton dstPathButton = new JButton("Указать папку");
        dstPathButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser(dstPath);
            fileChooser.setDialogTitle("Укажите папку для хранения сейвов");
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int ret = fileChooser.showDialog(null, "Ok");
            if (ret == JFileChooser.APPROVE_OPTION) {
                dstPath = fileChooser.getSelectedFile().getAbsolutePath();
                dstPathField.setText(dstPath);
            }
        });
        JLabel offsetLabel = new JLabel("Сколько ждать перед началом записи (в минутах)");
        v2NumericTextField offsetField = new v2NumericTextField(this, "offset", 3);
        offsetField.setInputVerifier(new NumVerifier(NumVerifier.fieldType.INT));
        JLabel intervalOfCheckingLabel = new JLabel("Интервал проверки изменений (в секундах)");
        v2NumericTextField intervalOfCheckingField = new v2NumericTextField(this, "intervalOfChecking", 3);
        intervalOfCheckingField.setInputVerifier(new NumVerifier(NumVerifier.fieldType.INT));
        JLabel savesCompareModeLabel = new JLabel("Режим сравнения сейвов");
        JComboBox<String> savesCompareModeCombo = new JComboBox<>(new String[]{
                "Быстро: размер и дата изменения",
                "Строго: CRC содержимого"});
        // Index 1 means "crc", and any other mode shows index 0. The order of the items
        // must stay aligned with the listener below, which maps index 1 to "crc" and everything
        // else to "metadata".
        savesCompareModeCombo.setSelectedIndex(Objects.equals(savesCompareMode, "crc") ? 1 : 0);
        // The initial tooltip must use the same two strings as the listener below, which refreshes
        // it whenever the selection changes.
        savesCompareModeCombo.setToolTipText(Objects.equals(savesCompareMode, "crc")
                ? "Считает CRC содержимого файлов. Надежнее, но заметно сильнее нагружает диск."
                : "Сравнивает список файлов, размеры и даты изменения. Меньше нагружает диск.");
        // Writes the mode directly into savesCompareMode; normalizeCompareMode is applied again
        // when settings are saved.
        savesCompareModeCombo.addActionListener(e -> {
            boolean crc = savesCompareModeCombo.getSelectedIndex() == 1;
            savesCompareMode = crc ? "crc" : "metadata";
            savesCompareModeCombo.setToolTipText(crc
                    ? "Считает CRC содержимого файлов. Надежнее, но заметно сильнее нагружает диск."
                    : "Сравнивает список файлов, размеры и даты изменения. Меньше нагружает диск.");
        });
        JLabel savesAdminUserLabel = new JLabel("Пользователь-админ для доступа к админским сейвам");
        String adminUserHelp = "Один и тот же пользователь-админ используется для админских сейвов и YaPlay";
        savesAdminUserLabel.setToolTipText(adminUserHelp);
        // Bound to adminUser, the same field as adminUserField on the YaPlay tab; the listeners
        // further down copy text between the two fields.
        v2BoundTextField savesAdminUserField = new v2BoundTextField(this, "adminUser", 35);
        savesAdminUserField.setToolTipText(adminUserHelp);
        JLabel sldLabel = new JLabel("Длительность хранения сейвов (в днях) ");
        v2NumericTextField sldField = new v2NumericTextField(this, "savesLifeDays", 2);
        sldField.setInputVerifier(new NumVerifier(NumVerifier.fieldType.BYTE));
        // Evaluated once while the form is built from the loaded userId; the backup path, save and
        // restore controls are shown only when it matches the literal.
        boolean authorized = Objects.equals(this.userId, "1000000001");
        JLabel bckpPathLabel = new JLabel("Папка настоечных сейвов"); bckpPathLabel.setVisible(authorized);
        v2BoundTextField bckpPathField = new v2BoundTextField(this, "bckpPath", 35); bckpPathField.setVisible(authorized);
        JButton bckpPathButton = new JButton("Указать папку");
        bckpPathButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser(bckpPath);
            fileChooser.setDialogTitle("Укажите папку настоечных сейвов");
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int ret = fileChooser.showDialog(null, "Ok");
            if (ret == JFileChooser.APPROVE_OPTION) {bckpPath = fileChooser.getSelectedFile().getAbsolutePath(); bckpPathField.setText(bckpPath);}
        });
        bckpPathButton.setVisible(authorized);
        // Both buttons pass the current text of the backup path field to app.gamesSavesBackup; the
        // second argument is true for save and false for restore.
        JButton bckpSaveButton = new JButton("Сохранить сейвы"); bckpSaveButton.addActionListener(e->app.gamesSavesBackup(bckpPathField.getText(), true));
        bckpSaveButton.setVisible(authorized);
        JButton bckpRestoreButton = new JButton("Восстановить сейвы"); bckpRestoreButton.addActionListener(e->app.gamesSavesBackup(bckpPathField.getText(), false));
        bckpRestoreButton.setVisible(authorized);
        // Toggles six controls from the checkbox; the admin-user field and the backup controls
        // stay enabled either way.
        savesCheckBox.addActionListener(e -> {
            dstPathField.setEnabled(savesCheckBox.isSelected());
            dstPathButton.setEnabled(savesCheckBox.isSelected());
            offsetField.setEnabled(savesCheckBox.isSelected());
            intervalOfCheckingField.setEnabled(savesCheckBox.isSelected());
            savesCompareModeCombo.setEnabled(savesCheckBox.isSelected());
            sldField.setEnabled(savesCheckBox.isSelected());
        });
        savesCheckBox.fireProgramAction();
        // Attached after fireProgramAction for the same reason as the video warning.
        savesCheckBox.addActionListener(e->{if (savesCheckBox.isSelected()) JOptionPane.showMessageDialog(null, """
                ⚠️ Необходимо включить выбранную папку в исключения ПО,
                сохраняющего дефолтное состояние ПК""");});
        JLabel yaPlayHeaderLabel = new JLabel("Настройки для сдачи ПК на платформе YaPlay");
        v2BoundCheckBox yaplayShowWallpaperCheckBox = new v2BoundCheckBox(this, "yaplayShowWallpaper", "Показывать обои");
        v2BoundCheckBox yaPlayShutdownSteamCheckBox = new v2BoundCheckBox(this, "yaPlayShutdownSteam", "Выкл. Steam при запуске обычной игры");
        JLabel launchMessageLabel = new JLabel("Показывать сообщение о запуске игры (сек.)");
        // SpinnerNumberModel rejects an initial value outside its bounds, which the constructor's
        // clamp prevents; the step is 1 second.
        JSpinner launchMessageSpinner = new JSpinner(new SpinnerNumberModel(yaPlayLaunchMessageSeconds, MIN_LAUNCH_MESSAGE_SECONDS, MAX_LAUNCH_MESSAGE_SECONDS, 1));
        launchMessageLabel.setLabelFor(launchMessageSpinner);
        // The model was built with int arguments, so getValue returns an Integer and the cast
        // holds.
        launchMessageSpinner.addChangeListener(e -> yaPlayLaunchMessageSeconds = (Integer) launchMessageSpinner.getValue());
        JLabel yaPcNameLabel = new JLabel("Имя ПК на YaPlay");
        // Read-only mirror of mtsName. It changes only through the dialog or the main-tab field,
        // via the listener.
        JTextField yaPcNameField = new JTextField(this.mtsName, 20);
        yaPcNameField.setEditable(false);
        // The grey background marks this field as display-only; its text follows mtsNameField
        // through the document listener below.
        yaPcNameField.setBackground(new Color(230, 230, 230));
        JButton yaPcNameButton = new JButton("Задать/изменить");
        // Opens a modal dialog that can set mtsName, and then mtsNameField, after validating the
        // YaPlay name format.
        yaPcNameButton.addActionListener(e -> showYaPlayNameDialog(mtsNameField));
        // Every insert, remove or attribute change in mtsNameField copies its full text into the
        // read-only YaPlay name field.
        mtsNameField.getDocument().addDocumentListener(new DocumentListener() {
            private void sync(){ yaPcNameField.setText(mtsNameField.getText()); }
            @Override public void insertUpdate(DocumentEvent e){ sync(); }
            @Override public void removeUpdate(DocumentEvent e){ sync(); }
            @Override public void changedUpdate(DocumentEvent e){ sync(); }
        });
        // Settles yaPlayHostPath before the download button's text and the first-launch button's
        // enabled state are computed from it.
        ensureDefaultYaPlayHostPath();
        JLabel yaPlayHostInstallLabel = new JLabel("3. Хост трансляции YaPlayHost");
        JButton yaPlayHostDownloadButton = new JButton();
        refreshYaPlayHostDownloadButton(yaPlayHostDownloadButton);
        yaPlayHostDownloadButton.addActionListener(e -> onYaPlayHostDownloadButton(yaPlayHostDownloadButton));
        JLabel adminUserLabel = new JLabel("1. Пользователь-админ для запуска хоста трансляции");
        v2BoundTextField adminUserField = new v2BoundTextField(this, "adminUser", 35);
        adminUserLabel.setForeground(Color.RED);
        adminUserField.setForeground(Color.RED);
        adminUserLabel.setToolTipText(adminUserHelp);
        adminUserField.setToolTipText(adminUserHelp);
        // A one-element array gives the two anonymous listeners a shared mutable flag while the
        // captured variable stays final. When a user types in one admin-user field, its listener
        // sets the flag and calls setText on the other field; that field's listener then sees the
        // flag and returns, so the two fields do not echo each other endlessly.
        final boolean[] adminUserSyncing = {false};
        savesAdminUserField.getDocument().addDocumentListener(new DocumentListener() {
            private void sync(){
                if (adminUserSyncing[0]) return;
                adminUserSyncing[0] = true;
                adminUserField.setText(savesAdminUserField.getText());
                adminUserSyncing[0] = false;
            }
            @Override public void insertUpdate(DocumentEvent e){ sync(); }
            @Override public void removeUpdate(DocumentEvent e){ sync(); }
            @Override public void changedUpdate(DocumentEvent e){ sync(); }
        });
        adminUserField.getDocument().addDocumentListener(new DocumentListener() {
            private void sync(){
                if (adminUserSyncing[0]) return;
                adminUserSyncing[0] = true;
                savesAdminUserField.setText(adminUserField.getText());
                adminUserSyncing[0] = false;
            }
            @Override public void insertUpdate(DocumentEvent e){ sync(); }
            @Override public void removeUpdate(DocumentEvent e){ sync(); }
            @Override public void changedUpdate(DocumentEvent e){ sync(); }
        });
        JLabel yaPlayOnStartPathLabel = new JLabel("Путь к OnStart.bat");
        v2BoundTextField yaPlayOnStartPathField = new v2BoundTextField(this, "yaPlayOnStartPath", 35);
        // The field is disabled so the path is set only by the chooser or emptied by the clear
        // button; an empty path is saved as "".
        yaPlayOnStartPathField.setEnabled(false);
        JButton yaPlayOnStartPathButton = new JButton("Указать файл");
        yaPlayOnStartPathButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser(yaPlayOnStartPath);
            fileChooser.setDialogTitle("Укажите OnStart.bat");
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Batch-файл", "bat"));
            int ret = fileChooser.showDialog(null, "Ok");
            if (ret == JFileChooser.APPROVE_OPTION) {
                yaPlayOnStartPath = fileChooser.getSelectedFile().getAbsolutePath();
                yaPlayOnStartPathField.setText(yaPlayOnStartPath);
            }
        });
        JButton yaPlayOnStartPathClearButton = new JButton("Очистить");
        yaPlayOnStartPathClearButton.addActionListener(e -> {
            yaPlayOnStartPath = "";
            yaPlayOnStartPathField.setText("");
        });
        JPanel yaPlayOnStartPathButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        yaPlayOnStartPathButtonsPanel.add(yaPlayOnStartPathButton);
        yaPlayOnStartPathButtonsPanel.add(yaPlayOnStartPathClearButton);
        JLabel yaPlayOnStartNoteLabel = new JLabel("Если используете OnStart.bat также для клиента Fog Play, будет двойное выполнение!");
        yaPlayOnStartNoteLabel.setForeground(Color.RED);
        JLabel yaPlayOnStopIdlePathLabel = new JLabel("Путь к OnStopIdle.bat");
        v2BoundTextField yaPlayOnStopIdlePathField = new v2BoundTextField(this, "yaPlayOnStopIdlePath", 35);
        yaPlayOnStopIdlePathField.setEnabled(false);
        JButton yaPlayOnStopIdlePathButton = new JButton("Указать файл");
        yaPlayOnStopIdlePathButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser(yaPlayOnStopIdlePath);
            fileChooser.setDialogTitle("Укажите OnStopIdle.bat");
            fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Batch-файл", "bat"));
            int ret = fileChooser.showDialog(null, "Ok");
            if (ret == JFileChooser.APPROVE_OPTION) {
                yaPlayOnStopIdlePath = fileChooser.getSelectedFile().getAbsolutePath();
                yaPlayOnStopIdlePathField.setText(yaPlayOnStopIdlePath);
            }
        });
        JButton yaPlayOnStopIdlePathClearButton = new JButton("Очистить");
        yaPlayOnStopIdlePathClearButton.addActionListener(e -> {
            yaPlayOnStopIdlePath = "";
            yaPlayOnStopIdlePathField.setText("");
        });
        JPanel yaPlayOnStopIdlePathButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        yaPlayOnStopIdlePathButtonsPanel.add(yaPlayOnStopIdlePathButton);
        yaPlayOnStopIdlePathButtonsPanel.add(yaPlayOnStopIdlePathClearButton);
        String yaPlayFirstLaunchTooltip = "Хост будет запущен через YaEyeDispatcher. Видимое окно runas откроется только как fallback.";
        // Assigned to the field here, so the refresh call below is the first one that actually
        // updates this button; earlier calls returned early on null.
        yaPlayFirstLaunchButton = new JButton("Запустить хост первый раз");
        yaPlayFirstLaunchButton.setToolTipText(yaPlayFirstLaunchTooltip);
        refreshYaPlayFirstLaunchButton();
        // Counts as started only when app, its yaPlayService and launchHostFirstTime all succeed;
        // success persists the first-launch flag, while failure shows the setup message if
        // yaPlayHostSetupKey is blank and otherwise points the user to the log.
        yaPlayFirstLaunchButton.addActionListener(e -> {
            boolean started = app != null && app.yaPlayService != null && app.yaPlayService.launchHostFirstTime();
            if (started) {
                markYaPlayHostFirstLaunchDone();
            } else {
                String message = "YaPlayHost не запущен. Подробности записаны в лог.";
                if (yaPlayHostSetupKey == null || yaPlayHostSetupKey.trim().isEmpty()) {
                    message = "ПК нужно опубликовать на YaPlay в Рабочем месте мерчанта, по инструкции.";
                }
                JOptionPane.showMessageDialog(null, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
            }
        });
        JLabel yaPlayDispatcherLabel = new JLabel("2. Служба-диспетчер");
        JLabel yaPlayInitializationLabel = new JLabel("4. Инициализация хоста и дополнительного ПО");
        JLabel yaPlayApolloLabel = new JLabel("5. Настройка Apollo");
        yaPlayApolloButton = new JButton("Открыть");
        yaPlayApolloButton.setToolTipText("Открывает веб-интерфейс Apollo");
        // Enabled from the loaded flag; markYaPlayHostFirstLaunchDone enables it later once the
        // first launch succeeds.
        yaPlayApolloButton.setEnabled(yaPlayHostFirstLaunchDone); //разблокируется только после первого запуска хоста
        yaPlayApolloButton.addActionListener(e -> openApolloBrowser());
        JButton yaPlayResetPoliciesButton = new JButton("Сброс политик");
        yaPlayResetPoliciesButton.addActionListener(e -> {
            yaPlayResetPoliciesButton.setEnabled(false);
            // The policy reset runs on the common fork-join pool with the button disabled, and
            // whenComplete moves the result back to the event thread. The result map supplies the
            // message, and only a Boolean TRUE under "success" gives an information dialog; any
            // error or other value gives a warning.
            CompletableFuture.supplyAsync(v2TaskManagerPolicy::resetPolicies).whenComplete((result, error) ->
                    SwingUtilities.invokeLater(() -> {
                        yaPlayResetPoliciesButton.setEnabled(true);
                        String message = error == null ? result.get("message").toString()
                                : "Не удалось сбросить политики: " + error.getMessage();
                        boolean success = error == null && Boolean.TRUE.equals(result.get("success"));
                        JOptionPane.showMessageDialog(this, message, "Сброс политик",
                                success ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
                    }));
        });
        v2BoundCheckBox hwiShortCheckBox = new v2BoundCheckBox(this, "hwiShort", "Только видеокарта");
        // Unchecking this box shows the warning about privileges for full hardware readings;
        // checking it shows nothing.
        hwiShortCheckBox.addActionListener(e -> onHWIShortCheckBox(hwiShortCheckBox.isSelected()));
        v2BoundCheckBox hardwareCheckBox = new v2BoundCheckBox(this, "hardware", "Отслеживать показатели железа");
        // Enabling hardware tracking re-enables the short-mode box and, when short mode is off,
        // repeats the same privilege warning.
        hardwareCheckBox.addActionListener(e -> {
            hwiShortCheckBox.setEnabled(hardwareCheckBox.isSelected());
            if (hardwareCheckBox.isSelected()) onHWIShortCheckBox(hwiShortCheckBox.isSelected());
        });
        v2BoundCheckBox autoUpdateMTSCheckBox = new v2BoundCheckBox(this, "autoUpdateMTS", "Автообновление МТС Remote Play");
        autoUpdateMTSCheckBox.addActionListener(this::onAutoUpdateMTSCheckBox);
        v2BoundCheckBox restartIfNotWorkingCheckBox = new v2BoundCheckBox(this, "restartIfNotWorking", "Перезагрузка ПК каждый час простоя");
        // Visible only when the loaded userId equals one of five literals; for anyone else the
        // flag is still loaded and saved, but cannot be edited.
        restartIfNotWorkingCheckBox.setVisible( Objects.equals(this.userId, "1000000002") || Objects.equals(this.userId, "1000000003") ||
                Objects.equals(this.userId, "1000000004") || Objects.equals(this.userId, "1000000001") || Objects.equals(this.userId, "1000000005"));
        v2JHyperlink goToBot = new v2JHyperlink("\uD83E\uDD16 Бот для отчетов", "https://t.me/SampleReportsHelper?start");
        JLabel qrToBotLabel = new JLabel();
        qrToBotLabel.setIcon(new ImageIcon("QRbot.png"));
        v2JHyperlink goToChat = new v2JHyperlink("\uD83D\uDD27 Поддержка и новости", "https://t.me/SampleSupportGroup/6");
        JLabel qrToChatLabel = new JLabel();
        qrToChatLabel.setIcon(new ImageIcon("QRchat.png"));
        v2JHyperlink goToMerChat = new v2JHyperlink("⭐ Бот для игроков", "https://t.me/SampleGamersHelper");
        JLabel qrToMerChatLabel = new JLabel();
        qrToMerChatLabel.setIcon(new ImageIcon("QRFreePCbot.png"));
        JLabel approveLabel = new JLabel("При нажатии на эту кнопку все настройки будут сохранены, а программа закрыта");
        JButton approveButton = new JButton("Подтвердить настройки");
        JButton yaPlayDispatcherButton = new JButton();
        JButton dispatcherInstallButton = new JButton();
        JButton desktopShortcutButton = new JButton();
        // Two buttons, one on the YaPlay tab and one next to approve, share one list so that every
        // handler and refresh updates both of them together.
        List<JButton> dispatcherButtons = new ArrayList<>();
        dispatcherButtons.add(yaPlayDispatcherButton);
        dispatcherButtons.add(dispatcherInstallButton);
        yaPlayDispatcherButton.addActionListener(e -> onDispatcherButton(dispatcherButtons));
        dispatcherInstallButton.addActionListener(e -> onDispatcherButton(dispatcherButtons));
        // Queries the service state synchronously while the form is built, so both buttons start
        // with the correct install or remove wording.
        refreshDispatcherButtons(dispatcherButtons);
        refreshDesktopShortcutButton(desktopShortcutButton);
        desktopShortcutButton.addActionListener(e -> onDesktopShortcutButton(desktopShortcutButton));
        // Each failing check overwrites msg, so only the last failure is reported; for example, an
        // empty pcName plus an empty userId reports only the userId message. Nothing is saved
        // until msg stays empty.
        approveButton.addActionListener(e -> {
            //проверки заполнения
            String msg = "";
            if (Objects.equals(pcNameField.getText(), "")) msg = "Уникальное имя ПК - обязательное поле";
            if (Objects.equals(mtsNameField.getText(), "")) msg = "Имя ПК на МТС Fog Play - обязательное поле";
            if (Objects.equals(pcGuidField.getText(), "")) msg = "Ключ ПК - обязательное поле (ключ запрашивается в боте:\n"+
                    "\uD83C\uDF9BЛичный кабинет >> \uD83D\uDDA5Мои ПК >> \uD83C\uDD95Добавить \uD83D\uDDA5ПК.)";
            // Re-checks the length limits because the key listeners cannot stop pasted text from
            // growing past 20 or 36 characters.
            if (pcNameField.getText().length() > 20) msg = "Превышена максимальная длина имени ПК (20)";
            if (pcGuidField.getText().length() > 36) msg = "Превышена максимальная длина ключа ПК (36)";
            if (mtsNameField.getText().length() > 20) msg = "Превышена максимальная длина имени ПК на МТС Fog Play (20)";
            if (Objects.equals(userIdField.getText(), "")) msg = "Ваш id в телеграмм - обязательное поле";
            // A blank host path passes; a non-blank one must name a file called YaPlayHost.exe, so
            // a path such as C:\x\Host.exe is rejected.
            if (yaPlayHostPath != null && !yaPlayHostPath.trim().isEmpty()
                    && !Objects.equals(new File(yaPlayHostPath.trim()).getName(), "YaPlayHost.exe")) msg = "Файл хоста YaPlay должен называться YaPlayHost.exe";
            // When wallpaper replacement is on, the trimmed images path must be non-empty and an
            // existing directory.
            if (replaceMtsWallpapersCheckBox.isSelected()) {
                if (mtsImagesPathField.getText().trim().isEmpty()) msg = "Путь к папке images МТС - обязательное поле";
                else if (!new File(mtsImagesPathField.getText().trim()).isDirectory()) msg = "Папка images МТС не найдена";
            }
            // Recording fields are required only while video recording is checked; otherwise empty
            // values are accepted here.
            if (videoCheckBox.isSelected()) {
                if (Objects.equals(fpsField.getText(), "")) msg = "Частота кадров - обязательное поле";
                if (Objects.equals(durationField.getText(), "")) msg = "Длительность записи - обязательное поле";
                if (Objects.equals(vldField.getText(), "")) msg = "Срок хранения видео - обязательное поле";
            }
            if (!msg.isEmpty()) {JOptionPane.showMessageDialog(null, msg, "Ошибка", JOptionPane.ERROR_MESSAGE); return;}
            saveNewSettings();
        });
        //наполнение студии
        GridBagConstraints constraints = new GridBagConstraints();
        // One constraints object is reused for every panel, so this NORTHWEST anchor and the
        // 4-pixel insets apply everywhere unless a line changes them.
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(inset, inset, inset, inset);
        //студия - первая вкладка - основные
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        constraintsInit(constraints);
        // The layout pattern: gridx 0 holds the label, gridx 1 the control, and an extra gridy
        // step after a control puts a button under it in column 1.
        optionsPanel.add(shadowExLabel, constraints); constraints.gridx ++; optionsPanel.add(toYaEyeBotLink, constraints);
        constraintsNewLine(constraints);
        optionsPanel.add(pcNameLabel, constraints); constraints.gridx ++; optionsPanel.add(pcNameField, constraints);
        constraintsNewLine(constraints);
        optionsPanel.add(pcGuidLabel, constraints); constraints.gridx ++; optionsPanel.add(pcGuidField, constraints); constraints.gridy ++; optionsPanel.add(pcGuidButton, constraints);
        constraintsNewLine(constraints);
        optionsPanel.add(userIdLabel, constraints); constraints.gridx ++; optionsPanel.add(userIdField, constraints); constraints.gridy ++; optionsPanel.add(goToBotHelp, constraints);
        constraintsNewLine(constraints);
        optionsPanel.add(dbPathLabel, constraints); constraints.gridx ++; optionsPanel.add(dbPathField, constraints); constraints.gridy ++; optionsPanel.add(dbPathButton, constraints);
        constraintsNewLine(constraints);
        optionsPanel.add(replaceMtsWallpapersCheckBox, constraints); constraintsNewLine(constraints);
        optionsPanel.add(mtsImagesPathLabel, constraints); constraints.gridx ++; optionsPanel.add(mtsImagesPathField, constraints);
        constraints.gridy ++; optionsPanel.add(mtsImagesPathButton, constraints);
        constraintsNewLine(constraints);
        // The chat checkbox takes column 0 of one row, then gridy advances without resetting
        // gridx, so the YaPlay name label and field land on the next row.
        optionsPanel.add(chatCheckBox, constraints); constraints.gridy ++; optionsPanel.add(mtsNameLabel, constraints); constraints.gridx ++; optionsPanel.add(mtsNameField, constraints);
        constraintsNewLine(constraints);
        optionsPanel.add(hardwareCheckBox, constraints); constraints.gridx ++; optionsPanel.add(hwiShortCheckBox, constraints);
        constraintsNewLine(constraints);
        optionsPanel.add(autoUpdateMTSCheckBox, constraints);  constraints.gridy ++; optionsPanel.add(restartIfNotWorkingCheckBox, constraints);
        optionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Основные настройки"));
        // Puts glue at column 2 below the last row; because it carries all the weight, the real
        // cells stay packed in the top-left corner.
        shiftLeftTop(constraints, optionsPanel, 2, constraints.gridy + 1);
        //студия - вторая вкладка - видеозапись
        JPanel videoPanel = new JPanel(new GridBagLayout());
        constraintsInit(constraints);
        // The downscale option sits directly under the video checkbox in column 0, and the path
        // label follows on the row after it.
        videoPanel.add(videoCheckBox, constraints); constraints.gridy ++; videoPanel.add(downscale2KToFHDCheckBox, constraints);
        constraints.gridy ++; videoPanel.add(videoPathLabel, constraints); constraints.gridx ++; videoPanel.add(videoPathField, constraints); constraints.gridy ++; videoPanel.add(videoPathButton, constraints);
        constraintsNewLine(constraints);
        videoPanel.add(fpsLabel, constraints); constraints.gridx ++; videoPanel.add(fpsField, constraints);
        constraintsNewLine(constraints);
        videoPanel.add(durationLabel, constraints); constraints.gridx ++; videoPanel.add(durationField, constraints);
        constraintsNewLine(constraints);
        videoPanel.add(vldLabel, constraints); constraints.gridx ++; videoPanel.add(vldField, constraints);
        videoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Настройки видеозаписи сессий"));
        shiftLeftTop(constraints, videoPanel, 2, constraints.gridy + 1);
        //студия - третья вкладка - сейвы
        JPanel savesPanel = new JPanel(new GridBagLayout());
        constraintsInit(constraints);
        // Same pattern as the main tab: checkbox, then the path label and field on the next row,
        // with the chooser button beneath the field.
        savesPanel.add(savesCheckBox, constraints); constraints.gridy ++; savesPanel.add(dstPathLabel, constraints); constraints.gridx ++; savesPanel.add(dstPathField, constraints); constraints.gridy ++; savesPanel.add(dstPathButton, constraints);
        constraintsNewLine(constraints);
        savesPanel.add(offsetLabel, constraints); constraints.gridx ++; savesPanel.add(offsetField, constraints);
        constraintsNewLine(constraints);
        savesPanel.add(intervalOfCheckingLabel, constraints); constraints.gridx ++; savesPanel.add(intervalOfCheckingField, constraints);
        constraintsNewLine(constraints);
        savesPanel.add(savesCompareModeLabel, constraints); constraints.gridx ++; savesPanel.add(savesCompareModeCombo, constraints);
        constraintsNewLine(constraints);
        savesPanel.add(savesAdminUserLabel, constraints); constraints.gridx ++; savesPanel.add(savesAdminUserField, constraints);
        constraintsNewLine(constraints);
        savesPanel.add(sldLabel, constraints); constraints.gridx ++; savesPanel.add(sldField, constraints);
        constraintsNewLine(constraints);
        // These three backup controls occupy their grid cells even when hidden; setVisible(false)
        // simply leaves the cells empty.
        savesPanel.add(bckpPathLabel, constraints); constraints.gridx ++; savesPanel.add(bckpPathField, constraints); constraints.gridy ++; savesPanel.add(bckpPathButton, constraints);
        constraintsNewLine(constraints);
        savesPanel.add(bckpSaveButton, constraints); constraints.gridx ++; savesPanel.add(bckpRestoreButton, constraints);
        savesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Настройки записи сейвов"));
        shiftLeftTop(constraints, savesPanel, 2, constraints.gridy + 1);
        //пятая вкладка - YaPlay
        JPanel yaPlayPanel = new JPanel(new GridBagLayout());
        constraintsInit(constraints);
        // The header spans both columns. Width is put back to 1 because constraints is
        // reused for every later cell.
        constraints.gridwidth = 2;
        yaPlayPanel.add(yaPlayHeaderLabel, constraints);
        // Restores single-column cells for the rest of the panel, since the spanning width would
        // otherwise carry into every later add.
        constraints.gridwidth = 1;
        constraintsNewLine(constraints);
        yaPlayPanel.add(adminUserLabel, constraints); constraints.gridx ++; yaPlayPanel.add(adminUserField, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPlayDispatcherLabel, constraints);
        constraints.gridx ++; yaPlayPanel.add(yaPlayDispatcherButton, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPlayHostInstallLabel, constraints);
        constraints.gridx ++; yaPlayPanel.add(yaPlayHostDownloadButton, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPlayInitializationLabel, constraints); constraints.gridx ++; yaPlayPanel.add(yaPlayFirstLaunchButton, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPlayApolloLabel, constraints); constraints.gridx ++; yaPlayPanel.add(yaPlayApolloButton, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPlayResetPoliciesButton, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaplayShowWallpaperCheckBox, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPlayShutdownSteamCheckBox, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(launchMessageLabel, constraints);
        constraints.gridx ++;
        yaPlayPanel.add(launchMessageSpinner, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPcNameLabel, constraints); constraints.gridx ++; yaPlayPanel.add(yaPcNameField, constraints);
        constraints.gridy ++; yaPlayPanel.add(yaPcNameButton, constraints);
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPlayOnStartPathLabel, constraints); constraints.gridx ++; yaPlayPanel.add(yaPlayOnStartPathField, constraints);
        constraints.gridy ++; yaPlayPanel.add(yaPlayOnStartPathButtonsPanel, constraints);
        constraintsNewLine(constraints);
        // The warning note spans both columns, like the header, and the width is reset right after
        // it.
        constraints.gridwidth = 2;
        yaPlayPanel.add(yaPlayOnStartNoteLabel, constraints);
        constraints.gridwidth = 1;
        constraintsNewLine(constraints);
        yaPlayPanel.add(yaPlayOnStopIdlePathLabel, constraints); constraints.gridx ++; yaPlayPanel.add(yaPlayOnStopIdlePathField, constraints);
        constraints.gridy ++; yaPlayPanel.add(yaPlayOnStopIdlePathButtonsPanel, constraints);
        yaPlayPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "YaPlay"));
        shiftLeftTop(constraints, yaPlayPanel, 2, constraints.gridy + 1);
        //четвертая вкладка - реакции на процессы
        JPanel procsActionsPanel = new JPanel(new BorderLayout());
        JPanel procsActionsOpsPanel = new JPanel(new GridBagLayout());
        constraintsInit(constraints);
        procsActionsOpsPanel.add(procsActionsCheckBox, constraints);  constraints.gridx ++; procsActionsOpsPanel.add(toProcsActions, constraints);
        constraints.gridy ++; procsActionsOpsPanel.add(toNotifications, constraints);
        shiftLeftTop(constraints, procsActionsOpsPanel, 2, constraints.gridy + 1);
        procsActionsPanel.add(procsActionsOpsPanel, BorderLayout.NORTH);
        procsActionsPanel.add(procsHelpBox, BorderLayout.SOUTH);
        //студия - шестая вкладка - полезные ссылки
        JPanel linksPanel = new JPanel(new GridBagLayout());
        // weightx 1 lets the three link columns share the width; shiftLeftTop resets it to 0.
        constraintsInit(constraints); constraints.weightx = 1;
        linksPanel.add(goToBot, constraints); constraints.gridx ++; linksPanel.add(goToChat, constraints); constraints.gridx ++; linksPanel.add(goToMerChat, constraints);
        constraintsNewLine(constraints);
        linksPanel.add(qrToBotLabel, constraints); constraints.gridx ++; linksPanel.add(qrToChatLabel, constraints); constraints.gridx ++; linksPanel.add(qrToMerChatLabel, constraints);
        linksPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Полезные ссылки"));
        // Three columns of links and QR images, so the glue goes in column 3.
        shiftLeftTop(constraints, linksPanel, 3, constraints.gridy + 1);
        //студия - только кнопка подтверждения
        JPanel approve = new JPanel(new GridBagLayout());
        // Weights are set before constraintsInit, which resets only the grid position, so the
        // approve label and button row both keep weight 1.
        constraints.weightx = 1; constraints.weighty = 1; constraintsInit(constraints); approve.add(approveLabel, constraints);
        constraints.gridy ++;
        // Horizontal fill stretches the button row across the panel, so BorderLayout places the
        // shortcut button on the far right; fill returns to NONE afterwards.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        JPanel approveButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        approveButtons.add(approveButton);
        approveButtons.add(dispatcherInstallButton);
        JPanel approveButtonsRow = new JPanel(new BorderLayout());
        approveButtonsRow.add(approveButtons, BorderLayout.WEST);
        approveButtonsRow.add(desktopShortcutButton, BorderLayout.EAST);
        approve.add(approveButtonsRow, constraints);
        constraints.fill = GridBagConstraints.NONE;
        //закидываем всё в студию-панель
        JTabbedPane bodyPanel = new JTabbedPane();
        // Tabs are shown in addTab order, so process reactions come fourth and YaPlay fifth, no
        // matter which panel was built first.
        bodyPanel.addTab("Основное", optionsPanel);
        bodyPanel.addTab("Видео", videoPanel);
        bodyPanel.addTab("Сейвы", savesPanel);
        bodyPanel.addTab("Реакции на процессы", procsActionsPanel);
        bodyPanel.addTab("YaPlay", yaPlayPanel);
        bodyPanel.addTab("Полезные ссылки", linksPanel);
        JPanel mainPanel = new JPanel(new BorderLayout());
        // Tabs sit at the top and the approve row at the bottom of the content pane.
        mainPanel.add(bodyPanel, BorderLayout.NORTH); mainPanel.add(approve, BorderLayout.SOUTH);
        setContentPane(mainPanel);
    }

    //решение сетки констрейнтсов через вспомогательные методы
    private void constraintsInit(GridBagConstraints constraints) {
        // Resets only the grid position; weights, fill and gridwidth carry over from whatever the
        // previous panel left.
        constraints.gridx = 0; constraints.gridy = 0;
    }

    private void constraintsNewLine(GridBagConstraints constraints) {
        // Moves to column 0 of the next row, after controls that may have stacked rows by
        // incrementing gridy alone.
        constraints.gridx = 0; constraints.gridy ++;
    }

    /**
     * Adds glue with weight 1 at the given cell so it absorbs all spare space, then sets the
     * weights back to 0 so that later cells do not stretch; for example, a panel whose last row is
     * 6 gets glue at column 2, row 7.
     */
    private void shiftLeftTop(GridBagConstraints constraints, JPanel panel, int lastx, int lasty) {
        constraints.gridx = lastx; constraints.gridy = lasty;
        constraints.weightx = 1; constraints.weighty = 1;
        panel.add(Box.createGlue(), constraints);
        constraints.weightx = 0; constraints.weighty = 0;
    }

    /**
     * Shows the privilege warning only when short mode is turned off.
     */
    private void onHWIShortCheckBox(boolean selected) {
        if (!selected) JOptionPane.showMessageDialog(null, """
                ⚠️ Данные о процессоре, памяти и т.д. - доступны только при запуске с определенными правами.
                Если вы настраивали систему по инструкции MTS FogPlay и у вас полностью выключен UAC,
                то должно работать.
                
                В противном случае работа не гарантируется. Можете попробовать настроить задание
                в Планировщике заданий по инструкции: YaEyeBot\\lhm\\manual.docx
                
                ✅ Если же включить галку "Только видеокарта", проблема с правами быть не должно,
                но вы будете получать только данные по температуре и загрузке карты""");
    }

    /**
     * The event source is the checkbox itself; the instructions appear only when it becomes
     * checked.
     */
    private void onAutoUpdateMTSCheckBox(ActionEvent e) {
        JCheckBox cb = (JCheckBox) e.getSource();
        if (cb.isSelected()) JOptionPane.showMessageDialog(null, """
                Галка включает запуск скрипта MTSUpdate.ps1 в ответ на оповещение бота
                об обновлении МТС Remote Play (скрипт лежит в папке YaEyeBot).

                ⚠️ Поскольку настройки игровых ПК сильно отличаются, программа
                НЕ ГАРАНТИРУЕТ работоспособность скрипта именно на вашем ПК.
                По сути, это просто пример того, как оно работает на ПК автора.
                
                Нужно самостоятельно изменить скрипт MTSUpdate.ps1 с учетом своих настроек,
                путей и т.п. Этот файл не будет затираться при обновлении бота.

                ⚠️ В случае изменения MTSUpdate.ps1 - обязательно скопируйте его в папку
                ../YaEyeBotUpdater/ - по соседству с папкой бота.

                ⚠️ Обязательно включите папку МТС Remote Play в исключения ПО,
                сохраняющего дефолтное состояние ПК (папку с настройками МТС Remote Play включать не нужно).""");
    }

    private File defaultYaPlayHostInstallDir() { /*Папка, где YaEyeBot сам хранит распакованный хост YaPlay*/
        // The host folder always sits under the jar's root folder, independent of any path the
        // user typed.
        return new File(v2Utils.getRootPath(Main.class), "YaPlayHost");
    }

    private File defaultYaPlayHostExeFile() { /*Путь к основному exe-файлу хоста в локальной папке загрузки*/
        return new File(defaultYaPlayHostInstallDir(), "YaPlayHost.exe");
    }

    private boolean isDefaultYaPlayHostInstalled() { /*true, если локальная установка хоста YaPlay уже есть*/
        // Installed means the exe exists as a regular file, so an empty or half-extracted folder
        // counts as not installed.
        return defaultYaPlayHostExeFile().isFile();
    }

    /**
     * Replaces yaPlayHostPath when it is blank, or whenever the local copy exists; a custom path
     * such as D:\h\YaPlayHost.exe survives only while no local exe is present.
     */
    private void ensureDefaultYaPlayHostPath() { /*Автоматически использует внутреннюю локальную папку вместо введенного пути*/
        File exeFile = defaultYaPlayHostExeFile();
        if (yaPlayHostPath == null || yaPlayHostPath.trim().isEmpty() || exeFile.isFile()) {
            yaPlayHostPath = exeFile.getAbsolutePath();
        }
    }

    /**
     * Re-enables the button after background work, labels it remove or download by whether the
     * local exe exists, shows the exe path as the tooltip, and also refreshes the first-launch
     * button.
     */
    private void refreshYaPlayHostDownloadButton(JButton button) { /*Отрисовывает кнопку загрузки/удаления хоста YaPlay*/
        ensureDefaultYaPlayHostPath();
        button.setText(isDefaultYaPlayHostInstalled() ? "Удалить" : "Скачать и установить");
        button.setEnabled(true);
        button.setToolTipText(defaultYaPlayHostExeFile().getAbsolutePath());
        refreshYaPlayFirstLaunchButton();
    }

    private void refreshYaPlayFirstLaunchButton() { /*Запуск хоста доступен только когда локальный exe-файл уже скачан*/
        // This method is first reached through refreshYaPlayHostDownloadButton, before
        // yaPlayFirstLaunchButton is created. onYaPlayDataGet can also reach it before
        // initFace has run at all. The null check turns those early calls into no-ops.
        if (yaPlayFirstLaunchButton == null) {
            return;
        }
        ensureDefaultYaPlayHostPath();
        // The first launch is allowed only when yaPlayHostPath, after the default check, names an
        // existing file.
        yaPlayFirstLaunchButton.setEnabled(yaPlayHostPath != null && !yaPlayHostPath.trim().isEmpty() && new File(yaPlayHostPath.trim()).isFile());
    }

    /**
     * The button is disabled at once and the branch is chosen from the install state at click
     * time. The work runs on a daemon thread so the event thread stays free and the thread never
     * keeps the JVM alive; both outcomes re-render the button through invokeLater, and errors also
     * show a dialog.
     */
    private void onYaPlayHostDownloadButton(JButton button) { /*Запускает скачивание или удаление хоста YaPlay в фоне, UI не блокируется*/
        button.setEnabled(false);
        if (isDefaultYaPlayHostInstalled()) {
            button.setText("Удаление...");
            Thread thread = new Thread(() -> {
                try {
                    removeDefaultYaPlayHost();
                    SwingUtilities.invokeLater(() -> refreshYaPlayHostDownloadButton(button));
                } catch (Exception ex) {
                    v2Loger.message(v2Message.newError("не удалось удалить YaPlayHost", ex));
                    SwingUtilities.invokeLater(() -> {
                        refreshYaPlayHostDownloadButton(button);
                        JOptionPane.showMessageDialog(this, "YaPlayHost не удален: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                    });
                }
            }, "YaPlayHostRemove");
            thread.setDaemon(true);
            thread.start();
            return;
        }
        button.setText("Скачивание...");
        Thread thread = new Thread(() -> {
            try {
                installDefaultYaPlayHost();
                SwingUtilities.invokeLater(() -> refreshYaPlayHostDownloadButton(button));
            } catch (Exception ex) {
                v2Loger.message(v2Message.newError("не удалось скачать и установить YaPlayHost", ex));
                SwingUtilities.invokeLater(() -> {
                    refreshYaPlayHostDownloadButton(button);
                    JOptionPane.showMessageDialog(this, "Ошибка скачивания: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "YaPlayHostInstall");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Any old folder, or a plain file with that name, is removed first. After the folder is
     * created, the archive is downloaded into the root folder, with 3 and 30 passed to
     * downloadFileWithRetry, and extracted. The finally block removes the archive even after a
     * failure, and only a missing exe afterwards fails the install. yaPlayHostPath changes only on
     * success.
     */
    private void installDefaultYaPlayHost() throws Exception { /*Скачивает zip-архив с хостом YaPlay и разворачивает его в /YaPlayHost*/
        File rootDir = new File(v2Utils.getRootPath(Main.class));
        File zipFile = new File(rootDir, "YaPlayHost.zip");
        File installDir = defaultYaPlayHostInstallDir();
        if (installDir.exists()) {
            if (installDir.isDirectory()) {
                FileUtils.deleteDirectory(installDir);
            } else if (!installDir.delete()) {
                throw new IOException("не удалось удалить файл " + installDir.getAbsolutePath());
            }
        }
        FileUtils.forceMkdir(installDir);
        try {
            v2Utils.downloadFileWithRetry(new URI("https://downloads.example/downloads/host/YaPlayHost.zip"),
                    zipFile.getAbsolutePath(), 3, 30);
            v2Utils.extractZip(zipFile.getAbsolutePath(), installDir.getAbsolutePath());
        } finally {
            // Failing to delete the leftover archive is logged as an alarm and does not fail the
            // install.
            if (zipFile.exists() && !zipFile.delete()) {
                v2Loger.message(v2Message.newAlarm("не получилось удалить YaPlayHost.zip после распаковки", null));
            }
        }
        File exeFile = defaultYaPlayHostExeFile();
        if (!exeFile.isFile()) {
            throw new IOException("YaPlayHost.exe не найден в распакованном архиве");
        }
        yaPlayHostPath = exeFile.getAbsolutePath();
    }

    /**
     * Every path that returns normally points yaPlayHostPath back at the default exe location,
     * whether nothing existed, a folder was deleted or a stray file was removed; a failed file
     * delete throws and leaves the path unchanged.
     */
    private void removeDefaultYaPlayHost() throws IOException { /*Удаляет локальную папку хоста YaPlay и возвращает путь к exe-файлу по умолчанию*/
        File installDir = defaultYaPlayHostInstallDir();
        if (!installDir.exists()) {
            yaPlayHostPath = defaultYaPlayHostExeFile().getAbsolutePath();
            return;
        }
        if (installDir.isDirectory()) {
            FileUtils.deleteDirectory(installDir);
            yaPlayHostPath = defaultYaPlayHostExeFile().getAbsolutePath();
            return;
        }
        if (!installDir.delete()) {
            throw new IOException("не удалось удалить файл " + installDir.getAbsolutePath());
        }
        yaPlayHostPath = defaultYaPlayHostExeFile().getAbsolutePath();
    }

    /**
     * A single service query decides the wording for both buttons, which are also re-enabled here
     * after setDispatcherButtonsBusy disabled them.
     */
    private void refreshDispatcherButtons(List<JButton> buttons) { /*Синхронизирует обе кнопки установки/удаления службы-диспетчера с фактическим состоянием службы*/
        boolean installed = v2DispatcherClient.isInstalled(v2DispatcherClient.queryServiceState());
        String text = installed
                ? "Удалить службу-диспетчер"
                : "Установить службу-диспетчер";
        String tooltip = installed
                ? "Удалит службу YaEyeDispatcher"
                : "Один раз установит службу YaEyeDispatcher под указанным пользователем-админом";
        for (JButton button : buttons) {
            button.setText(text);
            button.setToolTipText(tooltip);
            button.setEnabled(true);
        }
    }

    private File desktopShortcutFile() { /*Путь к ярлыку YaEyeBot на рабочем столе текущего пользователя*/
        // On Windows, FileSystemView.getHomeDirectory returns the user's Desktop folder, which is
        // where the .lnk file is looked for.
        File desktopDir = FileSystemView.getFileSystemView().getHomeDirectory();
        return new File(desktopDir, "YaEyeBot.lnk");
    }

    private void refreshDesktopShortcutButton(JButton button) { /*Показывает, будет ли эта кнопка создавать или удалять ярлык*/
        button.setText(desktopShortcutFile().isFile() ? "Удалить ярлык со стола" : "Добавить ярлык на стол");
        button.setEnabled(true);
    }

    /**
     * Runs synchronously on the event thread. Deletion happens when the shortcut exists, and
     * otherwise Main.createShortcut is pointed at the updater jar, its folder and the .ico file,
     * with paths relative to the working directory. The finally block re-enables the button with
     * fresh text after success or failure.
     */
    private void onDesktopShortcutButton(JButton button) { /*Удаляет ярлык или создает его: Updater.jar, иконка YaEyeBot.ico и папка YaEyeBotUpdater*/
        button.setEnabled(false);
        try {
            File shortcut = desktopShortcutFile();
            if (shortcut.isFile()) {
                if (!shortcut.delete()) {
                    throw new IOException("не удалось удалить " + shortcut.getAbsolutePath());
                }
            } else {
                Main.createShortcut(
                        new File("../YaEyeBotUpdater/", "Updater.jar").getAbsolutePath(),
                        shortcut.getAbsolutePath(),
                        new File("../YaEyeBotUpdater/").getAbsolutePath(),
                        new File(v2Utils.getRootPath(Main.class), "YaEyeBot.ico").getAbsolutePath());
            }
        } catch (Exception ex) {
            v2Loger.message(v2Message.newError("не удалось изменить ярлык YaEyeBot на рабочем столе", ex));
            JOptionPane.showMessageDialog(this,
                    "Ярлык на рабочем столе не изменен: " + ex.getMessage(),
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
        } finally {
            refreshDesktopShortcutButton(button);
        }
    }

    /**
     * Disables both buttons with a progress text until refreshDispatcherButtons runs on the event
     * thread.
     */
    private void setDispatcherButtonsBusy(List<JButton> buttons, String text) { /*Блокирует обе кнопки управления службой и показывает ход выполнения*/
        for (JButton button : buttons) {
            button.setText(text);
            button.setEnabled(false);
        }
    }

    /**
     * The service state is read again at click time instead of trusting the button text. Removal
     * requires a YES confirmation, and installation is refused until a non-blank admin user
     * exists.
     */
    private void onDispatcherButton(List<JButton> buttons) { /*Запрашивает подтверждение перед удалением и запускает установку/удаление в фоновом потоке*/
        v2DispatcherClient.ServiceState state = v2DispatcherClient.queryServiceState();
        if (v2DispatcherClient.isInstalled(state)) {
            int result = JOptionPane.showConfirmDialog(this,
                    "Удаление службы-диспетчера снизит функциональность программы-датчика. Подтверждаете?",
                    "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.YES_OPTION) return;
            uninstallDispatcherInBackground(buttons);
            return;
        }
        // Install needs a non-blank adminUser, which both admin-user fields share. It is trimmed
        // before use.
        if (adminUser == null || adminUser.trim().isEmpty()) {
            JOptionPane.showMessageDialog(null,
                    "Сначала укажите пользователя-админа в настройках YaPlay или сейвов.",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        installDispatcherInBackground(buttons);
    }

    /**
     * adminUser is read and trimmed on the background thread when it starts, so it is the value
     * current at that moment.
     */
    private void installDispatcherInBackground(List<JButton> buttons) { /*Устанавливает службу под пользователем adminUser в фоновом потоке*/
        setDispatcherButtonsBusy(buttons, "Установка службы...");
        Thread installThread = new Thread(() -> {
            try {
                v2DispatcherClient.install(adminUser.trim());
                SwingUtilities.invokeLater(() -> {
                    refreshDispatcherButtons(buttons);
                    JOptionPane.showMessageDialog(null,
                            "Служба YaEyeDispatcher установлена и запущена.",
                            "Готово", JOptionPane.INFORMATION_MESSAGE);
                });
            } catch (Exception ex) {
                v2Loger.message(v2Message.newError("не удалось установить службу YaEyeDispatcher", ex));
                SwingUtilities.invokeLater(() -> {
                    refreshDispatcherButtons(buttons);
                    JOptionPane.showMessageDialog(null,
                            "Служба не установлена: " + ex.getMessage(),
                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "YaEyeDispatcherInstall");
        installThread.setDaemon(true);
        installThread.start();
    }

    /**
     * Both outcomes refresh both buttons and report through a dialog on the event thread; failures
     * are also logged.
     */
    private void uninstallDispatcherInBackground(List<JButton> buttons) { /*Удаляет службу через штатный bat в фоновом потоке и обновляет кнопки*/
        setDispatcherButtonsBusy(buttons, "Удаление службы...");
        Thread uninstallThread = new Thread(() -> {
            try {
                uninstallDispatcherService();
                SwingUtilities.invokeLater(() -> {
                    refreshDispatcherButtons(buttons);
                    JOptionPane.showMessageDialog(null,
                            "Служба YaEyeDispatcher удалена.",
                            "Готово", JOptionPane.INFORMATION_MESSAGE);
                });
            } catch (Exception ex) {
                v2Loger.message(v2Message.newError("не удалось удалить службу YaEyeDispatcher", ex));
                SwingUtilities.invokeLater(() -> {
                    refreshDispatcherButtons(buttons);
                    JOptionPane.showMessageDialog(null,
                            "Служба не удалена: " + ex.getMessage(),
                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "YaEyeDispatcherUninstall");
        uninstallThread.setDaemon(true);
        uninstallThread.start();
    }

    /**
     * Requires the uninstall batch in the root folder. When the service is RUNNING, it first runs
     * the batch through v2DispatcherClient.execute and waits up to 10 seconds for the service to
     * disappear. If that fails, or the service was not running, the batch runs directly through
     * cmd.exe, and the earlier error is passed along so both causes appear in the final message.
     * The method throws if the service is still listed after a second 10-second wait.
     */
    private void uninstallDispatcherService() throws Exception { /*Выполняет сценарий удаления через активную службу с fallback через cmd.exe и проверяет отсутствие записи YaEyeDispatcher*/
        File rootDir = new File(v2Utils.getRootPath(Main.class));
        File uninstallBat = new File(rootDir, "Uninstall_YaEyeDispatcher.bat");
        if (!uninstallBat.isFile()) {
            throw new FileNotFoundException("Uninstall_YaEyeDispatcher.bat не найден: " + uninstallBat);
        }
        Exception serviceError = null;
        String uninstallCommand = "call " + v2Utils.quoteWindowsArgument(uninstallBat.getAbsolutePath());
        if (v2DispatcherClient.queryServiceState() == v2DispatcherClient.ServiceState.RUNNING) {
            try {
                // A failure here is only recorded; the deletion wait still runs, because the
                // service may disappear even when the remote execution reports an error.
                v2DispatcherClient.execute(uninstallCommand, rootDir, false, true, 120_000L).requireSuccessfulCompletion();
            } catch (Exception ex) {
                serviceError = ex;
            }
            if (waitDispatcherDeleted(10_000L)) return;
        } else {
            serviceError = new IOException("служба YaEyeDispatcher не запущена");
        }
        runUninstallBatchDirectly(uninstallBat, rootDir, serviceError);
        if (!waitDispatcherDeleted(10_000L)) {
            throw new IOException("служба YaEyeDispatcher все еще установлена");
        }
    }

    //запускает bat удаления напрямую через cmd.exe /c и собирает его вывод для сообщения об ошибке
    private void runUninstallBatchDirectly(File uninstallBat, File rootDir, Exception serviceError)
            throws IOException, InterruptedException {
        // /d skips cmd's AutoRun commands and /c runs the single call command and exits; the batch
        // runs from the root folder.
        ProcessBuilder processBuilder = new ProcessBuilder(
                "C:\\Windows\\System32\\cmd.exe",
                "/d",
                "/c",
                "call " + v2Utils.quoteWindowsArgument(uninstallBat.getAbsolutePath()));
        processBuilder.directory(rootDir);
        // Merges stderr into stdout so one reader drains all output; reading finishes before
        // waitFor, so a full pipe cannot stall the batch.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        StringBuilder output = new StringBuilder();
        // The console output is decoded as CP866, and blank lines are dropped so that only
        // meaningful text ends up in the error message.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("CP866")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) output.append(line).append(System.lineSeparator());
            }
        }
        int exitCode = process.waitFor();
        // Exit code 0 counts as success even when the batch printed output; the caller still
        // checks separately that the service has disappeared.
        if (exitCode == 0) return;
        String details = output.toString().trim();
        if (serviceError != null) {
            // For example, exit code 5 with output "Access denied" and an earlier service error
            // produces the output line, a line separator, and then the service-attempt message
            // after the code.
            details = (details.isEmpty() ? "" : details + System.lineSeparator())
                    + "Попытка через службу: " + serviceError.getMessage();
        }
        throw new IOException("батник удаления службы завершился с кодом " + exitCode
                + (details.isEmpty() ? "" : ": " + details));
    }

    //ждет, пока служба YaEyeDispatcher перестанет числиться установленной, до переданного таймаута
    private boolean waitDispatcherDeleted(long timeoutMs) throws InterruptedException {
        // Polls every 500 ms until the deadline passes, returning true as soon as the service no
        // longer counts as installed; with 10,000 ms that is about 21 checks at most, and a
        // timeout of 0 still checks once.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() <= deadline) {
            if (!v2DispatcherClient.isInstalled(v2DispatcherClient.queryServiceState())) return true;
            Thread.sleep(500);
        }
        return false;
    }

    /**
     * Uppercases every insertion and replacement as it happens, so typed or pasted text always
     * lands in upper case.
     */
    private static class UppercaseDocumentFilter extends DocumentFilter { /*Фильтрует ввод для поля имени ПК YaPlay и автоматически приводит текст к верхнему регистру*/
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            super.insertString(fb, offset, toUppercase(string), attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            super.replace(fb, offset, length, toUppercase(text), attrs);
        }

        private String toUppercase(String value) { /*Преобразует переданный фрагмент текста к полному верхнему регистру*/
            // Locale.ROOT keeps the conversion independent of the system locale; a null fragment
            // is passed through unchanged.
            return value == null ? null : value.toUpperCase(Locale.ROOT);
        }
    }

    private void showYaPlayNameDialog(JTextField mtsNameField) { /*Показывает диалог ввода YaPlay-имени ПК, вводимое имя приводится к верхнему регистру*/
        // The input starts with the current mtsName in upper case, and the filter keeps later
        // edits upper case too.
        JTextField input = new JTextField(this.mtsName == null ? "" : this.mtsName.toUpperCase(Locale.ROOT), 20);
        ((AbstractDocument) input.getDocument()).setDocumentFilter(new UppercaseDocumentFilter());
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(4, 4, 4, 4);
        constraintsInit(constraints);
        panel.add(new JLabel("Это имя нужно задавать, если ПК сдается ТОЛЬКО на YaPlay."), constraints);
        constraints.gridy ++;
        panel.add(new JLabel("Если ещё (или только) на МТС Fog Play - заполните имя из МТС на вкладке Основное."), constraints);
        constraints.gridy ++;
        panel.add(new JLabel("Имя должно иметь формат Y-<буквы>X<цифры>. Всего 15 знаков."), constraints);
        constraints.gridy ++;
        panel.add(input, constraints);
        // The same panel and input are shown again after each invalid attempt, so the user's text
        // is kept; only Cancel or closing the dialog leaves without changes.
        while (true) {
            int result = JOptionPane.showConfirmDialog(this, panel, "Имя ПК на YaPlay", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result != JOptionPane.OK_OPTION) return;
            String value = input.getText().toUpperCase(Locale.ROOT);
            if (isYaPlayOnlyNameValid(value)) {
                // Sets mtsName directly and also the main tab's field. The document listener then
                // copies the value into yaPcNameField.
                this.mtsName = value;
                // mtsNameField changes only after a valid name is entered, and the document
                // listener then copies the value into the read-only YaPlay name field.
                mtsNameField.setText(value);
                return;
            }
            JOptionPane.showMessageDialog(this,
                    "Имя должно соответствовать формату Y-<буквы>X<цифры>, например Y-PCX1. Общая длина 15 символов.",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
    }

    private boolean isYaPlayOnlyNameValid(String value) { /*Проверяет имя ПК для YaPlay-only станции по правилу Y-<буквы>X<цифры>*/
        // Needs Y-, at least one letter, X, and one to four digits, with at most 15 characters in
        // total; for example Y-PCX1 passes, Y-X1 and Y-PCX12345 fail, and Y-ABCDEFGHIJX12 is
        // exactly 15 characters and passes.
        return value != null && value.length() <= 15 && value.matches("^Y-[A-Z]+X[0-9]{1,4}$");
    }

    //методы вне этикеток
    public void saveLastSessionData() {
        // Overwrites LastSession.json in the working directory with the three current-session
        // values; a failure is logged and never stops the caller.
        try {
            FileWriter fw = new FileWriter("LastSession.json");
            JSONObject jo = new JSONObject();
            jo.put("lastSessionUUID", sessionUUID);
            jo.put("lastSessionTime", sessionTime);
            jo.put("lastGamerInTime", gamerInTime);
            fw.write(jo.toJSONString());
            fw.close();
        }
        catch (Exception e) {
            String text = "не удалось сохранить данные текущей сессии";
            v2Loger.message(v2Message.newError(text, e));
        }
    }
    //сигнал о получении данных YaPlay: отмечает их получение и обновляет кнопку первого запуска хоста
    public void onYaPlayDataGet() {
        // Can be called from any thread; the refresh is queued on the event thread and does
        // nothing if initFace has not built the button yet.
        yaPlayDataReceived = true;
        SwingUtilities.invokeLater(this::refreshYaPlayFirstLaunchButton);
    }

    //сохраняет флаг первого запуска хоста и разблокирует кнопку Apollo
    public boolean markYaPlayHostFirstLaunchDone() {
        // Sets the flag, persists it through writeSettingsJson, which keeps every other key in the
        // file, and copies settings.json to the updater folder. The Apollo button is enabled on
        // the event thread. On any exception the flag returns to its previous value, an error
        // dialog appears, and false is returned.
        Boolean previousValue = yaPlayHostFirstLaunchDone;
        yaPlayHostFirstLaunchDone = true;
        try {
            writeSettingsJson();
            v2Utils.copyFileToDir("settings.json", "../YaEyeBotUpdater/");
            SwingUtilities.invokeLater(() -> {
                if (yaPlayApolloButton != null) {
                    yaPlayApolloButton.setEnabled(true);
                }
            });
            return true;
        } catch (Exception e) {
            yaPlayHostFirstLaunchDone = previousValue;
            String text = "не удалось сохранить флаг первого запуска YaPlayHost";
            v2Loger.message(v2Message.newError(text, e));
            JOptionPane.showMessageDialog(null, text + ": " + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Checks the admin user and service first, then reads the password off the event thread,
     * wrapping checked exceptions so that exceptionally can report them; the browser window is
     * created on the event thread against the local address.
     */
    private void openApolloBrowser() { /*Читает пароль Apollo в фоне и открывает окно входа Apollo*/
        if (adminUser == null || adminUser.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Не указан пользователь-админ", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (app == null || app.yaPlayService == null) {
            JOptionPane.showMessageDialog(this, "Сервис YaPlay не инициализирован", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        CompletableFuture.supplyAsync(() -> {
            try {
                return app.yaPlayService.readApolloPassword();
            } catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }).thenAccept(pwd -> SwingUtilities.invokeLater(() -> {
            try {
                new v2ApolloBrowser(this, "https://localhost:47990", "sunshine", pwd);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Не удалось открыть Apollo: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            }
        })).exceptionally(ex -> {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Не удалось получить пароль Apollo: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE));
            return null;
        });
    }

    /**
     * Synchronized on this instance and writes the whole file in one pass; FileWriter uses the
     * platform's default charset.
     */
    private synchronized void writeSettingsFile(JSONObject values) throws IOException { /*Синхронизированная запись settings.json*/
        try (FileWriter writer = new FileWriter("settings.json")) {
            values.writeJSONString(writer);
        }
    }

    /**
     * Reads the current file under the same lock and overlays only the listed keys, so keys this
     * method does not name, such as yaPlayLaunchMessageSeconds, keep their stored values; a
     * missing file starts from an empty object.
     */
    private synchronized void writeSettingsJson() throws Exception { /*Читает актуальный settings.json и обновляет в нем поля настроек*/
        File file = new File("settings.json");
        JSONObject jo = new JSONObject();
        if (file.isFile()) {
            //читаем файл под локом, чтобы сохранить остальные поля
            try (FileReader reader = new FileReader(file)) {
                jo = (JSONObject) new JSONParser().parse(reader);
            }
        }
        jo.put("pcName", pcName);
        jo.put("pcGuid", pcGuid);
        jo.put("mtsName", mtsName);
        jo.put("userId", userId);
        // timeout and minutesToRestart are stored as strings, while fps, duration, offset and the
        // other numbers are stored as JSON numbers; the constructor reads every one through
        // toString, so both forms load.
        jo.put("timeout", timeout.toString());
        jo.put("dbPath", dbPath);
        jo.put("yaPlayHostPath", yaPlayHostPath);
        jo.put("adminUser", adminUser);
        // Written as "1" or "0", both of which the constructor's flag parser accepts.
        jo.put("yaPlayHostFirstLaunchDone", yaPlayHostFirstLaunchDone ? "1" : "0");
        jo.put("yaPlayOnStartPath", yaPlayOnStartPath);
        jo.put("yaPlayOnStopIdlePath", yaPlayOnStopIdlePath);
        jo.put("yaplayShowWallpaper", yaplayShowWallpaper ? "1" : "0");
        jo.put("yaPlayShutdownSteam", yaPlayShutdownSteam ? "1" : "0");
        jo.put("replaceMtsWallpapers", replaceMtsWallpapers ? "1" : "0");
        jo.put("mtsImagesPath", mtsImagesPath);
        jo.put("chatFlag", chat ? "1" : "0");
        jo.put("procsActions", procsActions ? "1" : "0");
        jo.put("video", video ? "1" : "0");
        jo.put("downscale2KToFHD", downscale2KToFHD ? "1" : "0");
        jo.put("videoPath", videoPath);
        jo.put("fps", fps);
        jo.put("duration", duration);
        jo.put("videosLifeDays", videosLifeDays);
        jo.put("saves", saves ? "1" : "0");
        jo.put("dstPath", dstPath);
        jo.put("savesCompareMode", v2SaveFolderService.normalizeCompareMode(savesCompareMode));
        jo.put("offset", offset);
        jo.put("intervalOfChecking", intervalOfChecking);
        jo.put("savesLifeDays", savesLifeDays);
        jo.put("hardware", hardware ? "1" : "0");
        jo.put("hwiShort", hwiShort ? "1" : "0");
        jo.put("autoUpdateMTS", autoUpdateMTS ? "1" : "0");
        jo.put("restartIfNotWorking", restartIfNotWorking ? "1" : "0");
        jo.put("minutesToRestart", minutesToRestart.toString());
        writeSettingsFile(jo);
    }

    /**
     * Builds a new object from scratch, so only the keys listed here survive in settings.json. If
     * the write fails, an error dialog appears and the window stays open. On success, the video
     * folder is checked, both files are copied to the updater folder, and the program exits.
     */
    private void saveNewSettings() { //методичное сохранение данных в настройки
        //сохранение настроечек в settings.json
        try {
            JSONObject jo = new JSONObject();
            jo.put("pcName", pcName);
            jo.put("pcGuid", pcGuid);
            jo.put("mtsName", mtsName);
            jo.put("userId", userId);
            jo.put("timeout", timeout.toString());
            jo.put("dbPath", dbPath);
            jo.put("yaPlayHostPath", yaPlayHostPath);
            jo.put("adminUser", adminUser);
            jo.put("yaPlayHostFirstLaunchDone", yaPlayHostFirstLaunchDone ? "1" : "0");
            jo.put("yaPlayOnStartPath", yaPlayOnStartPath);
            jo.put("yaPlayOnStopIdlePath", yaPlayOnStopIdlePath);
            jo.put("yaplayShowWallpaper", yaplayShowWallpaper ? "1" : "0");
            jo.put("yaPlayShutdownSteam", yaPlayShutdownSteam ? "1" : "0");
            jo.put("yaPlayLaunchMessageSeconds", yaPlayLaunchMessageSeconds);
            jo.put("replaceMtsWallpapers", replaceMtsWallpapers ? "1" : "0");
            jo.put("mtsImagesPath", mtsImagesPath);
            jo.put("chatFlag", chat ? "1" : "0");
            jo.put("procsActions", procsActions ? "1" : "0");
            jo.put("video", video ? "1" : "0");
            jo.put("downscale2KToFHD", downscale2KToFHD ? "1" : "0");
            jo.put("videoPath", videoPath);
            jo.put("fps", fps);
            jo.put("duration", duration);
            jo.put("videosLifeDays", videosLifeDays);
            jo.put("saves", saves ? "1" : "0");
            jo.put("dstPath", dstPath);
            jo.put("savesCompareMode", v2SaveFolderService.normalizeCompareMode(savesCompareMode));
            jo.put("offset", offset);
            jo.put("intervalOfChecking", intervalOfChecking);
            jo.put("savesLifeDays", savesLifeDays);
            jo.put("hardware", hardware ? "1" : "0");
            jo.put("hwiShort", hwiShort ? "1" : "0");
            jo.put("autoUpdateMTS", autoUpdateMTS ? "1" : "0");
            jo.put("restartIfNotWorking", restartIfNotWorking ? "1" : "0");
            jo.put("minutesToRestart", minutesToRestart.toString());
            writeSettingsFile(jo);
        } catch (Exception e) {
            String text = "не удалось сохранить настройки";
            v2Loger.message(v2Message.newError(text, e));
            JOptionPane.showMessageDialog(null, text + ": " + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        //проверка папки видео
        for (v2Message m : v2Utils.checkVideoFolder(this.videoPath, v2Utils.getVideoFolderContent(this.videoPath))) {
            v2Loger.message(m);
        }
        //копирование файлов настроек в ../YaEyeBotUpdater/
        String[] files = new String[]{"settings.json", "processes.txt"};
        for (String file : files) {
            try {v2Utils.copyFileToDir(file, "../YaEyeBotUpdater/");}
            catch (Exception e) {
                String text = "не удалось скопировать " + file + " в ../YaEyeBotUpdater/";
                v2Loger.message(v2Message.newError(text, e));
                JOptionPane.showMessageDialog(null, text + ": " + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        //завершение работы
        JOptionPane.showMessageDialog(null, "Настройки сохранены и вступят в силу после перезапуска программы");
        // Exits right after the confirmation dialog closes; the new settings take effect only on
        // the next start.
        System.exit(0);
    }

    //вспомогательные методы трея
    private void removeFromTray() {systemTray.remove(trayIcon);}
    /**
     * The balloon appears only on the first successful add in this run. A failure, such as a null
     * icon or an icon that is already present, is caught and only logged.
     */
    private void addToTray() {
        try {
            systemTray.add(trayIcon);
            // trayMessageShown limits the balloon to the first minimize in this run. Failures from
            // SystemTray.add, such as an icon that is already added, are only logged.
            if (!trayMessageShown) trayIcon.displayMessage("Отслеживание ПК", "Программа свернулась", TrayIcon.MessageType.INFO);
            trayMessageShown = true;
        } catch (Exception e) {v2Loger.message(v2Message.newError("не удалось свернуть в трей", e));}
    }
    /**
     * A non-empty pcGuid marks an already configured PC, which starts hidden in the tray;
     * otherwise the window opens for first-time setup.
     */
    public void showFirstTime() {
        if (!pcGuid.isEmpty()) {setVisible(false); addToTray();}
        else setVisible(true);
    }

    // собственные классы!!!
    private static class NumVerifier extends InputVerifier {//проверяет, не превысил ли пользователь макс. значение инта-бита-лонга, проверяет не пустое ли поле
        /**
         * Runs when focus tries to leave the field, and returning false keeps focus there. Parsing
         * applies the type's range, so for BYTE "200" fails while "-5" and "127" pass, and an
         * empty field always fails.
         */
        private final fieldType type;
        public enum fieldType{INT, BYTE, LONG}
        public NumVerifier(fieldType type) {this.type = type;}
        @Override
        public boolean verify(JComponent input) {
            try {
                switch (type) {
                    case BYTE -> Byte.parseByte(((JTextField)input).getText());
                    case INT -> Integer.parseInt(((JTextField)input).getText());
                    case LONG -> Long.parseLong(((JTextField)input).getText());
                }
                // Success restores the white background that a previous failure had turned pink.
                input.setBackground(Color.WHITE); return true;
            } catch (NumberFormatException err) {
                JOptionPane.showMessageDialog(null, "Значение слишком большое, либо отсутствует", "Ошибка", JOptionPane.ERROR_MESSAGE);
                input.setBackground(Color.PINK); return false;
            }
        }
    }
    /**
     * Consumes a typed character once the text has reached the limit, except for backspace and
     * delete. With a limit of 20 and 20 characters present, typing "a" is dropped even over a
     * selection; pasting is not covered.
     */
    private static class TextMaxLengthVerifier extends KeyAdapter { //класс проверки длины вводимого значения в компоненты JTextField
        private final JTextField input;
        private final int limit;
        public TextMaxLengthVerifier(JTextField input, int limit) {
            this.input = input;
            this.limit = limit;
        }
        @Override
        public void keyTyped(KeyEvent evt) {
            if (input.getText().length() >= limit && evt.getKeyChar() != '\b' && evt.getKeyChar() != KeyEvent.VK_DELETE) {
                evt.consume();
            }
        }
    }
}
