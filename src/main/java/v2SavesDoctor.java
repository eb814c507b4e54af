/*
 * Lets an operator pull the saves of a past session out of S3 storage and write them over the
 * local save folders, then put the local originals back later. A global Ctrl+Shift+F2 hotkey
 * toggles a non-modal Swing dialog. Its Find button sends a session request through the connection
 * manager, and the answer arrives later in onServerMessage, which lists zip objects on a
 * background thread and fills the list model. A double-click confirms, downloads and restores one
 * zip, backing up each game's originals once; the restore button copies those backups back, and
 * both paths share backupLock and backedUpGameGuids.
 */
import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Gets global key events for the hotkey and server messages for the session answer. UI changes
 * made from these callbacks and from the worker threads go through helpers that post the work with
 * invokeLater.
 */
public class v2SavesDoctor implements NativeKeyListener, v2ConnectionManager.ConnectionListener {
    /**
     * STRICT resolving rejects impossible dates instead of adjusting them, so "2025-12-19
     * 23:10:15" parses but "2025-02-30 10:00:00" fails. The pattern uses uuuu because STRICT mode
     * cannot resolve a yyyy year-of-era without an era field.
     */
    private static final DateTimeFormatter SESSION_DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
            .withResolverStyle(ResolverStyle.STRICT);

    private final Main app;
    private final v2Settings settings;
    private final v2ConnectionManager connectionManager;
    /**
     * The list shows this model. Worker threads fill it only inside invokeLater, and
     * sendSessionRequest clears it when a new search starts.
     */
    private final DefaultListModel<SaveObjectItem> savesModel = new DefaultListModel<>();
    /**
     * Holds the guids of games whose original saves were backed up by an import in this run. An
     * entry is removed only after its backup has been copied back. It is read and changed only
     * while holding backupLock.
     */
    private final Set<String> backedUpGameGuids = new HashSet<>();
    /**
     * Keeps the import write, the restore loop and every access to backedUpGameGuids from
     * overlapping.
     */
    private final Object backupLock = new Object();

    /**
     * Built on first show; set back to null on hide or close, so the next show builds every widget
     * again.
     */
    private JDialog dialog;
    private JTextField pcNameField;
    private JTextField startTimeField;
    private JLabel statusLabel;
    private JButton findButton;
    private JButton restoreButton;
    private JList<SaveObjectItem> savesList;

    /**
     * Native events report single keys, so the state of each key is tracked from press and release
     * events. hotkeyPressed latches after a toggle, so auto-repeated presses while the keys are
     * held do not toggle again.
     */
    private boolean ctrlPressed = false;
    private boolean shiftPressed = false;
    private boolean f2Pressed = false;
    private boolean hotkeyPressed = false;
    /**
     * Volatile because the import and restore threads write it and refreshRestoreButton reads it
     * on the event thread.
     */
    private volatile boolean importedDuringSession = false;

    /**
     * Registers the native hook only if no one has registered it yet in this process. A
     * registration failure is only logged; the listener is added either way.
     */
    public v2SavesDoctor(Main app, v2Settings settings, v2ConnectionManager connectionManager) {
        this.app = app;
        this.settings = settings;
        this.connectionManager = connectionManager;

        if (!GlobalScreen.isNativeHookRegistered()) {
            try {
                GlobalScreen.registerNativeHook();
            } catch (NativeHookException e) {
                v2Loger.message(v2Message.newError("не удалось запустить отслеживание нажатий для доктора сейвов", e));
            }
        }
        GlobalScreen.addNativeKeyListener(this);
    }

    private void showDialog() {
        // Runs on the event thread. The restore button is refreshed before the dialog is shown, so
        // it reflects any imports made while the dialog was closed.
        SwingUtilities.invokeLater(() -> {
            if (dialog == null) {
                dialog = createDialog();
            }
            refreshRestoreButton();
            dialog.setLocationRelativeTo(app);
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            dialog.toFront();
            dialog.requestFocus();
        });
    }

    private void hideDialog() {
        // Disposing the dialog and clearing the field makes the next showDialog build a fresh
        // dialog.
        SwingUtilities.invokeLater(() -> {
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
                dialog = null;
            }
        });
    }

    /**
     * Must run on the event thread, because it assigns the widget fields used by the other
     * methods. createSearchPanel runs before setDefaultButton, so findButton is already set when
     * it is made the default button.
     */
    private JDialog createDialog() {
        JDialog result = new JDialog(app, "Менеджер сейвов", false);
        result.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        result.setSize(720, 560);
        result.setResizable(false);

        JPanel root = v2UiTheme.createRootPanel(new BorderLayout(12, 12));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.setOpaque(false);

        restoreButton = new JButton("Вернуть сейвы из облака МТС");
        v2UiTheme.styleButton(restoreButton, v2UiTheme.CYAN, Color.BLACK);
        restoreButton.setAlignmentX(JButton.LEFT_ALIGNMENT);
        restoreButton.addActionListener(e -> restoreOriginalSaves());
        topPanel.add(restoreButton);
        topPanel.add(Box.createVerticalStrut(12));
        topPanel.add(createSearchPanel());
        root.add(topPanel, BorderLayout.NORTH);

        savesList = new JList<>(savesModel);
        savesList.setCellRenderer(new SaveObjectRenderer());
        savesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        savesList.setBackground(v2UiTheme.PANEL);
        savesList.setFixedCellHeight(54);
        // Only a left double-click imports. With single selection, exactly one item or none is
        // selected.
        savesList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    importSelectedSave();
                }
            }
        });
        root.add(v2UiTheme.createScrollPane(savesList), BorderLayout.CENTER);

        statusLabel = new JLabel("Введите данные сессии и нажмите \"Найти\".");
        statusLabel.setForeground(v2UiTheme.MUTED);
        statusLabel.setBorder(new EmptyBorder(4, 0, 0, 0));
        root.add(statusLabel, BorderLayout.SOUTH);

        result.setContentPane(root);
        // Makes Enter anywhere in the dialog trigger Find.
        result.getRootPane().setDefaultButton(findButton);
        result.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // DISPOSE_ON_CLOSE fires windowClosed when the user closes the window. Clearing
                // the field makes the hotkey open a new dialog rather than toggle a disposed one.
                dialog = null;
            }
        });
        refreshRestoreButton();
        return result;
    }

    /**
     * Builds a two-column grid with labels in column 0 and fields in column 1. weightx 1 lets the
     * fields take the extra width.
     */
    private JPanel createSearchPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(v2UiTheme.PANEL);
        panel.setBorder(v2UiTheme.createPanelBorder(14));
        panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.fill = GridBagConstraints.HORIZONTAL;

        // The PC name starts as the configured value; the start time starts empty.
        pcNameField = v2UiTheme.createTextField(settings.pcName);
        startTimeField = v2UiTheme.createTextField("");
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        panel.add(v2UiTheme.createLabel("Имя ПК"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(pcNameField, c);

        c.gridx = 0;
        c.gridy++;
        c.weightx = 0;
        panel.add(v2UiTheme.createLabel("Начало сессии"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(startTimeField, c);

        findButton = new JButton("Найти");
        v2UiTheme.styleButton(findButton, v2UiTheme.PURPLE, Color.WHITE);
        findButton.addActionListener(e -> sendSessionRequest());
        c.gridx = 1;
        c.gridy++;
        c.weightx = 1;
        // fill NONE with an east anchor keeps Find at its preferred width, aligned right under the
        // fields.
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        panel.add(findButton, c);

        return panel;
    }

    /**
     * The restore button is visible only after an import in this run. The null check covers calls
     * made before the dialog exists.
     */
    private void refreshRestoreButton() {
        if (restoreButton != null) {
            restoreButton.setVisible(importedDuringSession);
        }
    }

    /**
     * Runs on the event thread from Find or Enter. A blank PC name moves focus to its field. The
     * start time is parsed only to validate it; the parsed value is discarded and the trimmed text
     * is sent. After sending, Find stays disabled until onServerMessage or the search thread
     * enables it again.
     */
    private void sendSessionRequest() {
        String pcName = pcNameField.getText().trim();
        String startTime = startTimeField.getText().trim();
        if (pcName.isEmpty()) {
            setStatus("Укажите имя ПК.", true);
            pcNameField.requestFocus();
            return;
        }
        try {
            LocalDateTime.parse(startTime, SESSION_DATE_FORMAT);
        } catch (Exception e) {
            setStatus("Формат даты: 2025-12-19 23:10:15.", true);
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("userId", settings.userId);
            payload.put("pcName", pcName);
            payload.put("startTime", startTime);

            // The command is "#session_request:<pcGuid>:<sessionUUID>:<json>". The JSON, which
            // itself contains colons from the time, is the last field.
            String command = "#session_request:" + settings.pcGuid + ":" + settings.sessionUUID + ":" + payload.toJSONString();
            connectionManager.sendAnswer(command);

            savesModel.clear();
            setFindButtonEnabled(false);
            setStatus("Запрос отправлен. Ждем номер сессии от сервера...", false);
        } catch (Exception e) {
            setFindButtonEnabled(true);
            setStatus("Не удалось отправить запрос на сервер: " + e.getMessage(), true);
            v2Loger.message(v2Message.newError("не удалось отправить #session_request", e));
        }
    }

    /**
     * Posted with invokeLater so worker threads can call it. The null check covers the case where
     * the dialog is not built.
     */
    private void setFindButtonEnabled(boolean enabled) {
        SwingUtilities.invokeLater(() -> {
            if (findButton != null) {
                findButton.setEnabled(enabled);
            }
        });
    }

    /**
     * Errors use the ERROR colour; normal progress uses MUTED.
     */
    private void setStatus(String text, boolean error) {
        SwingUtilities.invokeLater(() -> {
            if (statusLabel != null) {
                statusLabel.setText(text);
                statusLabel.setForeground(error ? v2UiTheme.ERROR : v2UiTheme.MUTED);
            }
        });
    }

    @Override
    public void nativeKeyReleased(NativeKeyEvent e) {
        NativeKeyListener.super.nativeKeyReleased(e);
        if (e.getKeyCode() == NativeKeyEvent.VC_F2) f2Pressed = false;
        if (e.getKeyCode() == NativeKeyEvent.VC_CONTROL) ctrlPressed = false;
        if (e.getKeyCode() == NativeKeyEvent.VC_SHIFT) shiftPressed = false;
        hotkeyPressed = false;
    }

    @Override
    public void nativeKeyPressed(NativeKeyEvent e) {
        NativeKeyListener.super.nativeKeyPressed(e);
        if (e.getKeyCode() == NativeKeyEvent.VC_F2) f2Pressed = true;
        if (e.getKeyCode() == NativeKeyEvent.VC_CONTROL) ctrlPressed = true;
        if (e.getKeyCode() == NativeKeyEvent.VC_SHIFT) shiftPressed = true;
        // Ctrl+Shift+F2 toggles the dialog
        if (f2Pressed && ctrlPressed && shiftPressed && !hotkeyPressed) {
            hotkeyPressed = true;
            if (dialog != null && dialog.isVisible()) {
                hideDialog();
            } else {
                showDialog();
            }
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onServerMessage(v2ServerMessage message) {
        if (!Objects.equals(message.type, "#session_answer")) {
            return;
        }
        try {
            SessionAnswer answer = parseSessionAnswer(message.args.length > 0 ? message.args[0] : "");
            if (!answer.ok()) {
                setFindButtonEnabled(true);
                setStatus(answer.message(), true);
                return;
            }
            UUID.fromString(answer.sessionUUID());
            searchSavesInS3(answer.sessionUUID(), answer.saveGuidMap());
        } catch (Exception e) {
            setFindButtonEnabled(true);
            setStatus("Не удалось обработать ответ сервера: " + e.getMessage(), true);
            v2Loger.message(v2Message.newError("не удалось выполнить команду " + message.type, e));
            message.sendAnswer("#answer:" + settings.pcGuid + ":" + settings.sessionUUID + ":" + message.id + ":" + settings.userId + ":" + e.getMessage());
        }
    }

    @Override
    public void onConnectionFailed() {
    }

    /**
     * Blank input throws. Any status other than "ok" gives a failed answer carrying the server
     * message, or a default text. An ok answer needs a non-blank sessionUUID, which is trimmed, so
     * " abc " becomes "abc". The saveGuidMap field is parsed by v2GamesMapLoader.
     */
    private SessionAnswer parseSessionAnswer(String arg) throws Exception {
        if (arg == null || arg.trim().isEmpty()) {
            throw new IllegalArgumentException("пустой ответ сервера");
        }
        JSONObject json = (JSONObject) new JSONParser().parse(arg);
        String status = String.valueOf(json.getOrDefault("status", ""));
        String message = String.valueOf(json.getOrDefault("message", "Сервер не нашел подходящую сессию."));
        if (!Objects.equals(status, "ok")) {
            return new SessionAnswer(false, "", message, Collections.emptyMap());
        }
        Object sessionUUID = json.get("sessionUUID");
        if (sessionUUID == null || sessionUUID.toString().trim().isEmpty()) {
            throw new IllegalArgumentException("в ответе сервера нет sessionUUID");
        }
        return new SessionAnswer(true, sessionUUID.toString().trim(), "", v2GamesMapLoader.parseSaveGuidMap(json.get("saveGuidMap")));
    }

    /**
     * When ok is false, sessionUUID is empty and message holds the reason. When ok is true,
     * message is empty and saveGuidMap is passed on to the game lookup.
     */
    private record SessionAnswer(boolean ok, String sessionUUID, String message, Map<String, Set<String>> saveGuidMap) {
    }

    /**
     * Lists objects on a daemon thread so the S3 call does not block the caller. Only zip objects
     * in the "tmp" bucket whose names contain the session UUID are listed. Each object is matched
     * to a game through its file-name guid and the answer's map, and the model is replaced in one
     * invokeLater.
     */
    private void searchSavesInS3(String sessionUUID, Map<String, Set<String>> saveGuidMap) {
        setStatus("Сессия найдена. Ищем сейвы...", false);
        Thread thread = new Thread(() -> {
            try {
                MinioStorageService storage = requireMinioStorageService();

                List<MinioStorageService.S3ObjectInfo> objects = new ArrayList<>();
                // listBucketObjects returns an empty list on failure, so a listing error shows up
                // here as "no saves found" rather than as an error status.
                objects.addAll(listBucketObjects(storage, "tmp", sessionUUID));

                List<SaveObjectItem> items = new ArrayList<>();
                for (MinioStorageService.S3ObjectInfo object : objects) {
                    String gGuid = extractGameGuid(object.objectName);
                    v2GameInfo game = findGame(gGuid, saveGuidMap);
                    items.add(new SaveObjectItem(object.bucketName, object.objectName, object.size, gGuid, game));
                }
                // Sorts by lower-cased game name, then by object name. For example, "alpha" comes
                // before "Beta", and two saves of one game are ordered by their object path.
                items.sort(Comparator.comparing((SaveObjectItem item) -> item.gameName().toLowerCase())
                        .thenComparing(item -> item.objectName));

                SwingUtilities.invokeLater(() -> {
                    savesModel.clear();
                    for (SaveObjectItem item : items) {
                        savesModel.addElement(item);
                    }
                });
                setFindButtonEnabled(true);
                if (items.isEmpty()) {
                    setStatus("Для этой сессии сейвы не найдены.", true);
                } else {
                    setStatus("Найдено объектов: " + items.size() + ". Двойной клик импортирует выбранные сейвы.", false);
                }
            } catch (Exception e) {
                setFindButtonEnabled(true);
                setStatus("Не удалось найти сейвы: " + e.getMessage(), true);
                v2Loger.message(v2Message.newError("не удалось найти сейвы для сессии " + sessionUUID, e));
            }
        }, "SavesDoctorS3Search");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Logs any listing failure as an alarm and returns an empty, modifiable list instead of
     * throwing.
     */
    private List<MinioStorageService.S3ObjectInfo> listBucketObjects(MinioStorageService storage, String bucketName, String sessionUUID) {
        try {
            return storage.listZipObjectsContaining(bucketName, sessionUUID);
        } catch (Exception e) {
            v2Loger.message(v2Message.newAlarm("не удалось получить список объектов S3 bucket " + bucketName, e));
            return new ArrayList<>();
        }
    }

    /**
     * Throws IllegalStateException when no storage service is configured; the callers' catch
     * blocks turn this into a status message.
     */
    private MinioStorageService requireMinioStorageService() {
        if (app.minioStorageService == null) {
            throw new IllegalStateException("S3 не настроен");
        }
        return app.minioStorageService;
    }

    /**
     * Trace: "tmp/abc\X-1_tmp_9.ZIP" becomes "tmp/abc/X-1_tmp_9.ZIP", then the file name
     * "X-1_tmp_9.ZIP". The ".zip" check ignores case, giving "X-1_tmp_9", and the cut at "_tmp_"
     * gives "X-1". The check tmpIndex > 0 keeps a name that starts with "_tmp_" whole.
     */
    private String extractGameGuid(String objectName) {
        String normalized = objectName.replace("\\", "/");
        int slashIndex = normalized.lastIndexOf('/');
        String fileName = slashIndex >= 0 ? normalized.substring(slashIndex + 1) : normalized;
        if (fileName.toLowerCase().endsWith(".zip")) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        int tmpIndex = fileName.indexOf("_tmp_");
        if (tmpIndex > 0) {
            fileName = fileName.substring(0, tmpIndex);
        }
        return fileName;
    }

    /**
     * Looks a game up with an empty alias map, for restore, where only the stored guid is known.
     */
    private v2GameInfo findGame(String gGuid) {
        return findGame(gGuid, Collections.emptyMap());
    }

    /**
     * Looks the guid up in the configured games list, also trying the session's alias map.
     */
    private v2GameInfo findGame(String gGuid, Map<String, Set<String>> saveGuidMap) {
        return v2GamesMapLoader.findGameByGuidOrAliases(settings.games, gGuid, saveGuidMap);
    }

    /**
     * Runs on the event thread from the double-click. The game must be known and have a non-blank
     * save path. confirmImport blocks until the user answers. The download and the write then run
     * on a daemon thread.
     */
    private void importSelectedSave() {
        SaveObjectItem item = savesList.getSelectedValue();
        if (item == null) return;

        if (item.game == null || item.game.sPath == null || item.game.sPath.trim().isEmpty()) {
            setStatus("Не найден путь сейвов для игры " + item.gameName() + ".", true);
            return;
        }
        if (!confirmImport(item)) {
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                // The list is disabled so no second import can start meanwhile; finally enables it
                // again on success and on failure.
                SwingUtilities.invokeLater(() -> savesList.setEnabled(false));
                setStatus("Импортируем сейвы для " + item.gameName() + "...", false);
                byte[] zip = requireMinioStorageService().downloadZipObjectWithRetry(item.bucketName, item.objectName);

                // resolveSavePath turns the configured template into a Windows path, which is then
                // made absolute and normalized.
                Path target = Paths.get(resolveSavePath(item.game.sPath)).toAbsolutePath().normalize();
                // The write holds backupLock, as the restore of the originals does, so neither
                // runs into the other.
                synchronized (backupLock) {
                    // Only the first import of a game backs up its folder. A later import leaves
                    // the backup alone, so it still holds the saves from before any import.
                    boolean backupNeeded = shouldBackupOriginalSaves(item.game.gGuid);
                    Path backupDir = backupNeeded ? getBackupDir(item.game.gGuid) : null;
                    v2SaveRestoreService.RestoreResult restoreResult = new v2SaveRestoreService()
                            .restoreZipBytes(target, zip, backupNeeded, backupDir, settings);
                    // On failure the exception reaches the catch below. The game is not marked as
                    // backed up, and importedDuringSession is unchanged.
                    if (!restoreResult.success) {
                        throw new IllegalStateException(restoreResult.message, restoreResult.exception);
                    }
                    if (backupNeeded) {
                        // Records the game's own gGuid, not the guid parsed from the file name,
                        // because restore looks games up by this guid without the alias map.
                        markOriginalSavesBackedUp(item.game.gGuid);
                    }
                    importedDuringSession = true;
                }
                SwingUtilities.invokeLater(this::refreshRestoreButton);

                setStatus("Сейвы для " + item.gameName() + " импортированы.", false);
            } catch (Exception e) {
                setStatus("Не удалось импортировать сейвы: " + e.getMessage(), true);
                v2Loger.message(v2Message.newError("не удалось импортировать сейвы " + item.objectName, e));
            } finally {
                SwingUtilities.invokeLater(() -> savesList.setEnabled(true));
            }
        }, "SavesDoctorImport");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The dialog is modal and owned by the manager dialog, so setVisible blocks until it is
     * disposed. The one-element array lets the button lambda set the result. Cancel or closing the
     * window returns false.
     */
    private boolean confirmImport(SaveObjectItem item) {
        boolean[] result = {false};
        JDialog confirmDialog = new JDialog(dialog, "Импорт сейвов", true);
        confirmDialog.setResizable(false);
        JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBackground(v2UiTheme.OBSIDIAN);
        root.setBorder(new EmptyBorder(18, 18, 18, 18));
        JTextArea text = new JTextArea("Текущие сейвы для " + item.gameName() + " будут заменены (но мы сделаем бэкап на время этой сессии). Импортировать?");
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFocusable(false);
        text.setBackground(v2UiTheme.OBSIDIAN);
        text.setForeground(v2UiTheme.TEXT);
        text.setFont(new Font(Font.DIALOG, Font.BOLD, 15));
        text.setBorder(null);
        root.add(text, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        JButton cancelButton = new JButton("Отмена");
        v2UiTheme.styleButton(cancelButton, v2UiTheme.PANEL, v2UiTheme.TEXT);
        cancelButton.addActionListener(e -> confirmDialog.dispose());
        JButton importButton = new JButton("Импортировать");
        v2UiTheme.styleButton(importButton, v2UiTheme.PURPLE, Color.WHITE);
        importButton.addActionListener(e -> {
            result[0] = true;
            confirmDialog.dispose();
        });
        buttons.add(cancelButton);
        buttons.add(importButton);
        root.add(buttons, BorderLayout.SOUTH);
        confirmDialog.setContentPane(root);
        confirmDialog.setSize(520, 190);
        confirmDialog.setLocationRelativeTo(dialog);
        confirmDialog.setVisible(true);
        return result[0];
    }

    /**
     * Java monitors are reentrant, so this works when called from inside the import's synchronized
     * block.
     */
    private boolean shouldBackupOriginalSaves(String gGuid) {
        synchronized (backupLock) {
            return !backedUpGameGuids.contains(gGuid);
        }
    }

    /**
     * Adds the guid and logs the backup path while holding the lock.
     */
    private void markOriginalSavesBackedUp(String gGuid) {
        synchronized (backupLock) {
            backedUpGameGuids.add(gGuid);
            v2Loger.message(v2Message.newMessage("создан временный бэкап сейвов для " + gGuid + " в " + getBackupDir(gGuid)));
        }
    }

    /**
     * Each game gets its own backup folder, named by its guid, under
     * Main.savesDoctorTempStoragePath.
     */
    private Path getBackupDir(String gGuid) {
        return Main.savesDoctorTempStoragePath.resolve(gGuid).toAbsolutePath().normalize();
    }

    /**
     * Trace with user.home "C:\Users\player": "USER$/Saves//Game" becomes
     * "C:\Users\player\/Saves//Game". Every "/" then becomes "\", and each double backslash
     * collapses to one, giving "C:\Users\player\Saves\Game".
     */
    private String resolveSavePath(String sPath) {
        return sPath
                .replace("USER$", System.getProperty("user.home") + "\\")
                .replaceAll("/", "\\\\")
                .replaceAll("\\\\\\\\", "\\\\");
    }

    /**
     * Runs on a daemon thread and holds backupLock for the whole loop, so no import can write
     * meanwhile. A guid with no known game, no save path or no backup folder is skipped and stays
     * in the set. Admin-owned save paths are synced with elevation as adminUser. Other targets are
     * deleted, recreated and filled from the backup. The backup folder is then deleted.
     */
    private void restoreOriginalSaves() {
        Thread thread = new Thread(() -> {
            try {
                setStatus("Возвращаем сейвы из облака МТС...", false);
                int restored = 0;
                Set<String> restoredGuids = new HashSet<>();
                synchronized (backupLock) {
                    for (String gGuid : backedUpGameGuids) {
                        v2GameInfo game = findGame(gGuid);
                        if (game == null || game.sPath == null || game.sPath.trim().isEmpty()) {
                            continue;
                        }

                        Path backupDir = getBackupDir(gGuid);
                        Path target = Paths.get(resolveSavePath(game.sPath)).toAbsolutePath().normalize();
                        if (!Files.exists(backupDir)) {
                            continue;
                        }
                        if (v2SaveFolderService.isAdminSavePath(target, settings)) {
                            v2SaveFolderService.SyncResult syncResult = v2SaveFolderService.syncFoldersElevated(
                                    backupDir.toString(),
                                    target.toString(),
                                    settings.adminUser.trim(),
                                    false);
                            if (!syncResult.isSuccess()) {
                                throw new IOException("не удалось вернуть сейвы в админскую папку: " + syncResult.reportError());
                            }
                        } else {
                            deletePathIfExists(target);
                            FileUtils.forceMkdir(target.toFile());
                            FileUtils.copyDirectory(backupDir.toFile(), target.toFile());
                        }
                        FileUtils.deleteDirectory(backupDir.toFile());
                        restoredGuids.add(gGuid);
                        restored++;
                    }
                    // Removal happens after the loop, because removing from the set during the
                    // for-each would throw ConcurrentModificationException.
                    backedUpGameGuids.removeAll(restoredGuids);
                    // The button is hidden only when every backup has been restored. For example,
                    // with two guids where one was skipped, it stays visible.
                    if (backedUpGameGuids.isEmpty()) {
                        importedDuringSession = false;
                        SwingUtilities.invokeLater(this::refreshRestoreButton);
                    }
                }
                setStatus("Сейвы из облака МТС возвращены. Игр восстановлено: " + restored + ".", false);
            } catch (Exception e) {
                setStatus("Не удалось вернуть сейвы: " + e.getMessage(), true);
                v2Loger.message(v2Message.newError("не удалось вернуть сейвы из временного бэкапа", e));
            }
        }, "SavesDoctorRestore");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Deletes a directory recursively or a single file. A missing path is a no-op.
     */
    private void deletePathIfExists(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        if (Files.isDirectory(path)) {
            FileUtils.deleteDirectory(path.toFile());
        } else {
            Files.delete(path);
        }
    }

    /**
     * One listed S3 object. game is null when no configured game matched the guid.
     */
    private static class SaveObjectItem {
        private final String bucketName;
        private final String objectName;
        private final long size;
        private final String gGuid;
        private final v2GameInfo game;

        private SaveObjectItem(String bucketName, String objectName, long size, String gGuid, v2GameInfo game) {
            this.bucketName = bucketName;
            this.objectName = objectName;
            this.size = size;
            this.gGuid = gGuid;
            this.game = game;
        }

        /**
         * Falls back to a label that shows the raw guid when there is no game or it has no name.
         */
        private String gameName() {
            if (game != null && game.gName != null && !game.gName.isEmpty()) {
                return game.gName;
            }
            return "Неизвестная игра (" + gGuid + ")";
        }

        /**
         * Integer division truncates the size: 1536 bytes shows as 1 KB, and anything under 1024
         * bytes shows as 0 KB.
         */
        private String details() {
            return bucketName + "/" + objectName + " | " + (size / 1024L) + " KB";
        }

        /**
         * Gives the plain text used when the item is shown without SaveObjectRenderer.
         */
        @Override
        public String toString() {
            return gameName() + " - " + details();
        }
    }

    /**
     * Draws each item as two HTML lines, a bold game name over grey details, and puts the full
     * bucket/object path in the tooltip.
     */
    private static class SaveObjectRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            label.setOpaque(true);
            label.setBorder(new EmptyBorder(7, 10, 7, 10));
            label.setForeground(isSelected ? Color.WHITE : v2UiTheme.TEXT);
            label.setBackground(isSelected ? v2UiTheme.PURPLE.darker() : v2UiTheme.PANEL);
            if (value instanceof SaveObjectItem) {
                SaveObjectItem item = (SaveObjectItem) value;
                label.setText("<html><b>" + escapeHtml(item.gameName()) + "</b><br><span style='color:#a1a1aa'>" + escapeHtml(item.details()) + "</span></html>");
                label.setToolTipText(item.bucketName + "/" + item.objectName);
            }
            return label;
        }

        /**
         * The ampersand is replaced first so the entities added by the later replacements are not
         * escaped again; "A<B&C" becomes "A&lt;B&amp;C".
         */
        private static String escapeHtml(String value) {
            return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;");
        }
    }
}
