/*
 * Shows an undecorated, always-on-top, application-modal dialog that reports the progress of a
 * game launch and can ask which Steam account to use. Public methods may be called from any
 * thread, and each one passes its work to the Swing event thread through runOnEdt. That work
 * builds the dialog lazily in ensureDialog and then switches it between progress, choice and
 * passive modes. askSteamAccount blocks its caller on a CompletableFuture, which a button, key or
 * gamepad press completes, or which disposeDialog completes. While a choice is pending, a 250 ms
 * timer keeps pulling the window and a button back into focus, using Win32 calls through JNA on
 * Windows, and writes a capped number of JSON focus diagnostics to the log.
 */
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.WinUser.GUITHREADINFO;
import com.sun.jna.platform.win32.WinUser.INPUT;
import com.sun.jna.platform.win32.WinUser.MOUSEINPUT;
import com.sun.jna.ptr.IntByReference;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.json.simple.JSONObject;

public final class v2YaPlaySplash {
    /**
     * Result of askSteamAccount. LOGIN_OWN_ACCOUNT is also the fallback when the wait is
     * interrupted or fails, or when the request is replaced or disposed before a choice.
     */
    public enum SteamAccountChoice {
        USE_OWNER_ACCOUNT,
        LOGIN_OWN_ACCOUNT
    }

    private final Window owner;

    private JDialog dialog;
    private JLabel gameLabel;
    private JTextArea statusArea;
    private JProgressBar progressBar;
    private JPanel buttonsPanel;
    private JButton ownerAccountButton;
    private JButton ownAccountButton;
    private Timer closeTimer;
    private Timer focusTimer;
    private v2YaPlayGamepad gamepad;
    private CompletableFuture<SteamAccountChoice> choiceFuture;
    /**
     * Id of the current diagnostic session, taken from System.nanoTime() when choice mode starts;
     * 0 means no session, which silences logChoiceFocus and observeNativeNavigation. It is
     * volatile because observeNativeNavigation reads it on its calling thread.
     */
    private volatile long diagnosticChoice;
    /**
     * Counts observed native key presses in one session, capped at 64; it is atomic because it is
     * incremented off the event thread.
     */
    private final AtomicInteger diagnosticKeys = new AtomicInteger();
    /**
     * System.nanoTime() value after which restoreChoiceFocus may take its next logged sample.
     */
    private long diagnosticNextPoll;
    /**
     * Number of log entries written in this session; logChoiceFocus stops at 120.
     */
    private int diagnosticSamples;
    /**
     * Counters and last results of focus attempts; they are reset per session and reported in
     * every diagnostic entry.
     */
    private int windowFocusRequests;
    private int buttonFocusRequests;
    private boolean buttonFocusAccepted;
    private boolean nativeFocusAccepted;
    private int activationInputRequests;
    private int activationInputsSent;

    public v2YaPlaySplash(Window owner) {
        this.owner = owner;
    }

    /**
     * Resets the dialog to progress mode for a new game and cancels any pending auto-close.
     * showDialog comes last because the modal setVisible blocks the task.
     */
    public void show(String gameName) {
        runOnEdt(() -> {
            ensureDialog();
            cancelCloseTimer();
            setGameName(gameName);
            setStatusText("Готовим игровой сеанс YaPlay...", false);
            setChoiceMode(false);
            showDialog();
        });
    }

    public void setStatus(String text) {
        setStatus(text, false);
    }

    public void setStatus(String text, boolean error) {
        runOnEdt(() -> {
            ensureDialog();
            setStatusText(text, error);
            setChoiceMode(false);
            showDialog();
        });
    }

    /**
     * Blocks the calling thread until a button, key or gamepad press completes the future, or
     * until disposeDialog resolves it.
     */
    public SteamAccountChoice askSteamAccount(String gameName, boolean ownerAccountAvailable) {
        CompletableFuture<SteamAccountChoice> future = new CompletableFuture<>();
        runOnEdt(() -> {
            ensureDialog();
            cancelCloseTimer();

            // An earlier unanswered request is resolved with the fallback, so its waiting caller
            // is released before the new future takes its place.
            if (choiceFuture != null && !choiceFuture.isDone()) {
                choiceFuture.complete(SteamAccountChoice.LOGIN_OWN_ACCOUNT);
            }

            choiceFuture = future;
            setGameName(gameName);
            showSteamAccountOptions(ownerAccountAvailable);
            showDialog();
        });

        // An interrupted or failed wait maps to the fallback choice, and the interrupt flag is
        // restored for the caller.
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return SteamAccountChoice.LOGIN_OWN_ACCOUNT;
        } catch (ExecutionException e) {
            return SteamAccountChoice.LOGIN_OWN_ACCOUNT;
        }
    }

    /**
     * Worked example: seconds = 5 ends the text with "5 секунд" and gives a 5000 ms close delay;
     * seconds = 21 picks "секунду".
     */
    public void showGameLaunched(int seconds) {
        showStatusAndClose(
                "Игра запущена! Запуск некоторых игр может длиться пару минут. "
                + "Это окно скроется через " + seconds + " " + russianSeconds(seconds) + ".",
                seconds * 1000
        );
    }

    public void showStatusAndClose(String text, int delayMs) {
        runOnEdt(() -> {
            ensureDialog();
            setStatusText(text, false);
            // Passive mode hides both the progress bar and the buttons, leaving only the message
            // until the timer disposes the dialog.
            setPassiveMode();
            scheduleClose(delayMs);
            showDialog();
        });
    }

    public void showErrorAndClose(String text, int delayMs) {
        runOnEdt(() -> {
            ensureDialog();
            setStatusText(text, true);
            setPassiveMode();
            // The timer is set before the modal setVisible, which blocks until the window closes.
            scheduleClose(delayMs);
            showDialog();
        });
    }

    /**
     * Disposal runs on the event thread, so a pending choice resolves to LOGIN_OWN_ACCOUNT.
     */
    public void close() {
        runOnEdt(this::disposeDialog);
    }

    /**
     * The dialog is built once per lifetime. After disposeDialog clears the field, the next public
     * call builds a fresh dialog with a new focus timer and a new gamepad.
     */
    private void ensureDialog() {
        if (dialog != null) {
            return;
        }

        // With DO_NOTHING_ON_CLOSE and no decorations, the window goes away only through
        // disposeDialog.
        dialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setUndecorated(true);
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // The timer ticks every 250 ms with no initial wait; setChoiceMode starts and stops it.
        focusTimer = new Timer(250, event -> restoreChoiceFocus());
        focusTimer.setInitialDelay(0);
        // The gamepad gets a Windows reader, a condition that holds only while the dialog is
        // active and the choice buttons are shown and enabled, and handleGamepadKey as its key
        // callback.
        gamepad = new v2YaPlayGamepad(
                new v2YaPlayGamepad.WindowsReader(),
                () -> dialog != null && dialog.isActive()
                        && buttonsPanel.isVisible() && ownAccountButton.isEnabled(),
                this::handleGamepadKey
        );
        // The local copies tie the listener to this dialog's gamepad and timer, even after the
        // fields point at a newer dialog's.
        v2YaPlayGamepad windowGamepad = gamepad;
        Timer windowFocus = focusTimer;
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                windowGamepad.setEnabled(false);
                windowFocus.stop();
                // The session is cleared only if the closed window is still the current dialog, so
                // a late close event cannot end a newer dialog's diagnostics.
                if (dialog == event.getWindow()) {
                    diagnosticChoice = 0;
                }
            }
        });

        JPanel root = v2UiTheme.createRootPanel(new BorderLayout(18, 18));
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(v2UiTheme.CYAN, 2),
                new EmptyBorder(28, 34, 30, 34)));

        JPanel header = new JPanel(new BorderLayout(8, 2));
        header.setOpaque(false);
        JLabel title = new JLabel("YaPlay");
        title.setForeground(v2UiTheme.CYAN);
        title.setFont(new Font("Dialog", Font.BOLD, 26));
        header.add(title, BorderLayout.WEST);
        gameLabel = new JLabel("");
        gameLabel.setForeground(v2UiTheme.MUTED);
        gameLabel.setFont(new Font("Dialog", Font.PLAIN, 18));
        gameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        header.add(gameLabel, BorderLayout.CENTER);
        root.add(header, BorderLayout.NORTH);

        statusArea = new JTextArea();
        statusArea.setEditable(false);
        statusArea.setFocusable(false);
        statusArea.setOpaque(false);
        statusArea.setLineWrap(true);
        statusArea.setWrapStyleWord(true);
        statusArea.setForeground(v2UiTheme.TEXT);
        statusArea.setFont(new Font("Dialog", Font.BOLD, 34));
        statusArea.setBorder(null);
        root.add(statusArea, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(0, 18));
        bottom.setOpaque(false);
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setBorderPainted(false);
        progressBar.setForeground(v2UiTheme.CYAN);
        progressBar.setBackground(v2UiTheme.PANEL);
        bottom.add(progressBar, BorderLayout.NORTH);

        // Because the row count is nonzero, GridLayout ignores the column count, so on the
        // one-button screen the single button spans the full width.
        buttonsPanel = new JPanel(new GridLayout(1, 2, 18, 0));
        buttonsPanel.setOpaque(false);
        ownerAccountButton = createChoiceButton("Использовать аккаунт владельца сервера");
        ownAccountButton = createChoiceButton("Войти под своим аккаунтом");
        ownerAccountButton.addActionListener(event ->
                completeChoice(SteamAccountChoice.USE_OWNER_ACCOUNT));
        // In two-button mode, the first press only swaps to the single-button warning screen. The
        // choice completes on the second press, when the owner button is no longer in the panel.
        ownAccountButton.addActionListener(event -> {
            if (ownerAccountButton.getParent() == buttonsPanel) {
                showSteamAccountOptions(false);
            } else {
                completeChoice(SteamAccountChoice.LOGIN_OWN_ACCOUNT);
            }
        });
        // The arrow keys on each button move focus to the other button.
        bindChoiceNavigation(ownerAccountButton, ownAccountButton);
        bindChoiceNavigation(ownAccountButton, ownerAccountButton);
        buttonsPanel.add(ownerAccountButton);
        buttonsPanel.add(ownAccountButton);
        bottom.add(buttonsPanel, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);

        dialog.setContentPane(root);
        dialog.setSize(dialogSize());
    }

    /**
     * The label is wrapped in HTML so long text is centered and wrapped. The focused border trades
     * one pixel of padding for a thicker line: 2+12 and 3+11 both give 14, and 2+16 and 3+15 both
     * give 18, so the text does not shift when focus moves.
     */
    private JButton createChoiceButton(String text) {
        JButton button = new JButton("<html><center>" + text + "</center></html>");
        v2UiTheme.styleButton(button, v2UiTheme.PANEL, v2UiTheme.TEXT);
        button.setFont(new Font("Dialog", Font.BOLD, 20));
        button.setPreferredSize(new Dimension(400, 104));
        button.setFocusPainted(false);
        button.setMargin(new Insets(14, 18, 14, 18));
        Border normalBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(v2UiTheme.BORDER, 2),
                new EmptyBorder(12, 16, 12, 16));
        Border focusedBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(v2UiTheme.CYAN, 3),
                new EmptyBorder(11, 15, 11, 15));
        button.setBorder(normalBorder);
        button.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                button.setBorder(focusedBorder);
            }

            @Override
            public void focusLost(FocusEvent event) {
                button.setBorder(normalBorder);
            }
        });
        return button;
    }

    /**
     * Rebuilds the panel with one or two buttons. The one-button layout is the warning screen, and
     * it also makes dialogSize pick the taller height.
     */
    private void showSteamAccountOptions(boolean ownerAccountAvailable) {
        buttonsPanel.removeAll();
        if (ownerAccountAvailable) {
            buttonsPanel.add(ownerAccountButton);
        }
        buttonsPanel.add(ownAccountButton);

        setStatusText(
                ownerAccountAvailable
                        ? "Выберите аккаунт Steam для запуска игры"
                        : "Эта игра доступна, только если она есть (куплена) на Вашем аккаунте Steam.\n\n"
                        + "При игре на общедоступном ПК есть риск блокировки вашего аккаунта в играх, или в Steam. "
                        + "Платформа не несет за это ответственности.\n\n"
                        + "Для установки своих игр пишите владельцу через сайт (страница сервера или список сессий).",
                false
        );
        // This is set after setStatusText, which always resets the font to 34, so the long warning
        // uses the smaller size.
        if (!ownerAccountAvailable) {
            statusArea.setFont(new Font("Dialog", Font.BOLD, 22));
        }
        ownAccountButton.setText(
                "<html><center>"
                        + (ownerAccountAvailable ? "Войти под своим аккаунтом" : "Перейти ко входу в свой аккаунт Steam")
                        + "</center></html>"
        );
        setChoiceMode(true);
        // The dialog is resized here because dialogSize depends on the new button count and panel
        // visibility.
        dialog.setSize(dialogSize());
        dialog.setLocationRelativeTo(owner);
        buttonsPanel.revalidate();
        buttonsPanel.repaint();
        // Focus is requested later so that it runs after the revalidated panel is laid out. The
        // owner button gets focus when it is offered, otherwise the only button does.
        SwingUtilities.invokeLater(() -> (ownerAccountAvailable
                ? ownerAccountButton : ownAccountButton).requestFocusInWindow());
        logChoiceFocus(ownerAccountAvailable
                ? "показ выбора" : "показ подтверждения", null);
    }

    /**
     * All four arrows map to one peer action because there are only two buttons, and Enter and
     * Space click the source button.
     */
    private void bindChoiceNavigation(JButton source, JButton target) {
        InputMap inputMap = source.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = source.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "focus-peer");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "focus-peer");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "focus-peer");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "focus-peer");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "choose");
        actionMap.put("focus-peer", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                logChoiceFocus("стрелка получена Swing", null);
                // Focus moves only if the peer is in the panel and enabled, so on the one-button
                // screen the arrows do nothing.
                if (target.getParent() == buttonsPanel && target.isEnabled()) {
                    target.requestFocusInWindow();
                }
            }
        });
        actionMap.put("choose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                logChoiceFocus("подтверждение получено Swing", null);
                source.doClick();
            }
        });
    }

    /**
     * Keys are ignored unless the dialog is active and the choice buttons are visible and enabled.
     */
    private void handleGamepadKey(int key) {
        if (dialog == null || !dialog.isActive()
                || !buttonsPanel.isVisible() || !ownAccountButton.isEnabled()) {
            return;
        }
        logChoiceFocus(key == KeyEvent.VK_ENTER
                ? "подтверждение геймпада" : "стрелка геймпада", null);
        // The owner button is selected when it is shown and the own button lacks focus; otherwise
        // the own button is selected. Example: with both buttons shown and focus on the own
        // button, an arrow runs the own button's focus-peer and moves focus to the owner button.
        // With one button, the peer is not in the panel, so nothing happens.
        JButton selected = ownerAccountButton.getParent() == buttonsPanel
                && !ownAccountButton.isFocusOwner()
                ? ownerAccountButton : ownAccountButton;
        if (key == KeyEvent.VK_ENTER) {
            // doClick(0) fires the action with no visible press time.
            selected.doClick(0);
            return;
        }
        selected.getActionMap().get("focus-peer")
                .actionPerformed(new ActionEvent(selected, ActionEvent.ACTION_PERFORMED, "геймпад"));
    }

    /**
     * Runs on every focusTimer tick while a choice is pending. It brings the window to the
     * foreground and then focuses a choice button.
     */
    private void restoreChoiceFocus() {
        if (dialog == null || !dialog.isShowing() || choiceFuture == null
                || choiceFuture.isDone() || !buttonsPanel.isVisible()
                || !ownAccountButton.isEnabled()) {
            return;
        }

        // Logging is limited to one sample every 5 seconds and stops at the 120-sample cap that
        // logChoiceFocus also enforces. The Windows snapshot is taken before any change, so it can
        // be compared with the state afterwards.
        boolean log = diagnosticSamples < 120 && System.nanoTime() >= diagnosticNextPoll;
        JSONObject before = log ? windowsFocus() : null;
        if (log) {
            diagnosticNextPoll = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        }
        // The first button in the panel is the default target, but the last focused button is
        // kept, so the timer does not undo arrow navigation.
        JButton target = ownerAccountButton.getParent() == buttonsPanel
                ? ownerAccountButton : ownAccountButton;
        Component recent = dialog.getMostRecentFocusOwner();
        if (recent instanceof JButton button && button.getParent() == buttonsPanel
                && button.isEnabled()) {
            target = button;
        }
        boolean active = dialog.isActive();
        try {
            // On Windows, activity is judged by comparing the dialog's native handle with the
            // foreground window, not by Swing's isActive.
            if (Platform.isWindows()) {
                active = false;
                HWND handle = new HWND(Native.getWindowPointer(dialog));
                active = handle.equals(User32.INSTANCE.GetForegroundWindow());
                if (!active) {
                    windowFocusRequests++;
                    nativeFocusAccepted = User32.INSTANCE.SetForegroundWindow(handle);
                    // Only when the plain request is refused and the window is still not in front
                    // is the extra input sent and the request retried. The counters record each
                    // attempt for the diagnostics.
                    if (!nativeFocusAccepted && !handle.equals(User32.INSTANCE.GetForegroundWindow())) {
                        // Synthetic zero-distance mouse move so Windows allows the foreground switch
                        INPUT input = new INPUT();
                        input.type = new DWORD(INPUT.INPUT_MOUSE);
                        input.input.setType(MOUSEINPUT.class);
                        input.input.mi.dwFlags = new DWORD(1L);
                        activationInputRequests++;
                        int sent = User32.INSTANCE.SendInput(
                                new DWORD(1), new INPUT[]{input}, input.size()).intValue();
                        // SendInput returns how many events it inserted, so 1 means the single
                        // event went through and a retry is made.
                        activationInputsSent += sent;
                        if (sent == 1) {
                            nativeFocusAccepted = User32.INSTANCE.SetForegroundWindow(handle);
                        }
                    }
                    active = handle.equals(User32.INSTANCE.GetForegroundWindow());
                }
            } else if (!active) {
                windowFocusRequests++;
                dialog.toFront();
                dialog.requestFocus();
                active = dialog.isActive();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Button focus is requested only once the window is active; until then the attempt would
        // just be repeated on the next tick.
        if (active && !target.isFocusOwner()) {
            buttonFocusRequests++;
            buttonFocusAccepted = target.requestFocusInWindow();
        }
        if (before != null) {
            logChoiceFocus("проверка возврата фокуса", before);
        }
    }

    /**
     * Entry point for key codes seen outside Swing. It logs only the six listed codes, at most 64
     * per session, and only while a choice session exists.
     */
    public void observeNativeNavigation(int keyCode) {
        long choice = diagnosticChoice;
        if (choice == 0) {
            return;
        }
        String name = switch (keyCode) {
            case 0x1c -> "ОК";
            case 0x39 -> "Пробел";
            case 0xe048 -> "Вверх";
            case 0xe050 -> "Вниз";
            case 0xe04b -> "Влево";
            case 0xe04d -> "Вправо";
            default -> "";
        };
        if (name.isEmpty() || diagnosticKeys.incrementAndGet() > 64) {
            return;
        }
        // The Windows snapshot is taken on the calling thread when the key arrives. The entry is
        // written on the event thread only if the same session is still running, so keys from an
        // ended session are dropped.
        JSONObject observed = windowsFocus();
        runOnEdt(() -> {
            if (diagnosticChoice == choice) {
                logChoiceFocus("клавиша Windows: " + name, observed);
            }
        });
    }

    /**
     * Formats a window handle as hex, showing null as 0x0.
     */
    private static String handleValue(HWND handle) {
        return handle == null
                ? "0x0"
                : "0x" + Long.toHexString(Pointer.nativeValue(handle.getPointer()));
    }

    /**
     * Builds a JSON snapshot of which window holds the foreground and keyboard focus according to
     * Win32. On other systems, or when a RuntimeException or LinkageError occurs, it returns a
     * result field that says why instead of throwing.
     */
    private static JSONObject windowsFocus() {
        JSONObject result = new JSONObject();
        result.put("observed_at", System.currentTimeMillis());
        try {
            if (!Platform.isWindows()) {
                result.put("result", "не Windows");
                return result;
            }
            HWND foreground = User32.INSTANCE.GetForegroundWindow();
            result.put("foreground_hwnd", handleValue(foreground));
            IntByReference pid = new IntByReference();
            int thread = foreground == null
                    ? 0 : User32.INSTANCE.GetWindowThreadProcessId(foreground, pid);
            result.put("foreground_pid", pid.getValue());
            result.put("foreground_thread", thread);
            char[] className = new char[256];
            if (foreground != null) {
                User32.INSTANCE.GetClassName(foreground, className, className.length);
            }
            result.put("foreground_class", Native.toString(className));
            GUITHREADINFO info = new GUITHREADINFO();
            info.cbSize = info.size();
            // cbSize must hold the structure size before the call. If the call fails, the last
            // Win32 error code is recorded instead of the handles.
            boolean read = User32.INSTANCE.GetGUIThreadInfo(thread, info);
            result.put("gui_info_ok", read);
            if (read) {
                result.put("active_hwnd", handleValue(info.hwndActive));
                result.put("focus_hwnd", handleValue(info.hwndFocus));
                result.put("menu_hwnd", handleValue(info.hwndMenuOwner));
                result.put("gui_flags", info.flags);
            } else {
                result.put("gui_error", Native.getLastError());
            }
            result.put("result", "ok");
        } catch (RuntimeException | LinkageError error) {
            result.put("result", "недоступно");
            result.put("error_class", error.getClass().getSimpleName());
        }
        return result;
    }

    /**
     * Writes one JSON line to the application log that combines Swing window state, the focus
     * counters, an optional earlier snapshot and a fresh one. Each entry uses one of the 120
     * samples.
     */
    private void logChoiceFocus(String reason, JSONObject before) {
        if (diagnosticChoice == 0 || dialog == null || diagnosticSamples >= 120) {
            return;
        }
        try {
            JSONObject state = new JSONObject();
            state.put("choice_id", Long.toHexString(diagnosticChoice));
            state.put("sample", ++diagnosticSamples);
            state.put("created_at", System.currentTimeMillis());
            state.put("reason", reason);
            state.put("pid", ProcessHandle.current().pid());
            state.put("active", dialog.isActive());
            state.put("focused", dialog.isFocused());
            state.put("showing", dialog.isShowing());
            state.put("focusable", dialog.isFocusableWindow());
            state.put("enabled", dialog.isEnabled());
            state.put("owner_showing", owner != null && owner.isShowing());
            state.put("buttons_visible", buttonsPanel.isVisible());
            state.put("button_count", buttonsPanel.getComponentCount());
            state.put("owner_button_enabled", ownerAccountButton.isEnabled());
            state.put("own_button_enabled", ownAccountButton.isEnabled());
            Component focus = dialog.getFocusOwner();
            state.put("focused_button", focus == ownerAccountButton
                    ? "владелец" : focus == ownAccountButton ? "свой" : "нет");
            state.put("window_requests", windowFocusRequests);
            state.put("button_requests", buttonFocusRequests);
            state.put("last_button_request_accepted", buttonFocusAccepted);
            state.put("last_native_focus_accepted", nativeFocusAccepted);
            state.put("activation_input_requests", activationInputRequests);
            state.put("activation_inputs_sent", activationInputsSent);
            if (before != null) {
                state.put("windows_before", before);
            }
            state.put("windows_now", windowsFocus());
            if (dialog.isDisplayable() && Platform.isWindows()) {
                HWND handle = new HWND(Native.getWindowPointer(dialog));
                state.put("dialog_hwnd", handleValue(handle));
                state.put("native_enabled",
                        User32.INSTANCE.IsWindowEnabled(handle));
                state.put("style", Integer.toHexString(
                        User32.INSTANCE.GetWindowLong(handle, WinUser.GWL_STYLE)));
                state.put("ex_style", Integer.toHexString(
                        User32.INSTANCE.GetWindowLong(handle, WinUser.GWL_EXSTYLE)));
            }

            v2Loger.message(v2Message.newMessage(
                    "Диагностика выбора Steam: " + state.toJSONString()));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private void setGameName(String gameName) {
        gameLabel.setText(gameName == null ? "" : gameName.trim());
    }

    /**
     * Every status change resets the font to the 34-point default and picks the error or normal
     * color.
     */
    private void setStatusText(String text, boolean error) {
        statusArea.setText(text == null ? "" : text);
        statusArea.setFont(new Font("Dialog", Font.BOLD, 34));
        statusArea.setForeground(error ? v2UiTheme.ERROR : v2UiTheme.TEXT);
    }

    /**
     * Entering choice mode starts a new diagnostic session only when none is active, resetting
     * every counter and using System.nanoTime() as the id. Leaving choice mode logs a final entry
     * first, because logChoiceFocus is silent once the id is 0.
     */
    private void setChoiceMode(boolean enabled) {
        if (enabled && diagnosticChoice == 0) {
            buttonFocusRequests = windowFocusRequests = diagnosticSamples = 0;
            diagnosticNextPoll = 0;
            nativeFocusAccepted = buttonFocusAccepted = false;
            diagnosticKeys.set(0);
            activationInputsSent = activationInputRequests = 0;
            diagnosticChoice = System.nanoTime();
        } else if (!enabled) {
            logChoiceFocus("переход к прогрессу", null);
            diagnosticChoice = 0;
        }
        // The progress bar and the buttons are never shown together here, and the gamepad and
        // focus timer follow the buttons.
        progressBar.setVisible(!enabled);
        buttonsPanel.setVisible(enabled);
        ownerAccountButton.setEnabled(enabled);
        ownAccountButton.setEnabled(enabled);
        gamepad.setEnabled(enabled);
        if (enabled) {
            focusTimer.start();
        } else {
            focusTimer.stop();
        }
        if (!enabled) {
            dialog.getRootPane().setDefaultButton(null);
        }
    }

    /**
     * Like leaving choice mode, but the progress bar is hidden too; it is used for final messages
     * before the dialog closes itself.
     */
    private void setPassiveMode() {
        logChoiceFocus("пассивное уведомление", null);
        diagnosticChoice = 0;
        gamepad.setEnabled(false);
        focusTimer.stop();
        progressBar.setVisible(false);
        buttonsPanel.setVisible(false);
        ownerAccountButton.setEnabled(false);
        ownAccountButton.setEnabled(false);
    }

    /**
     * complete returns true only for the first completion, so further clicks, keys or gamepad
     * presses after a choice change nothing. The buttons stay visible but disabled until the next
     * call switches mode.
     */
    private void completeChoice(SteamAccountChoice choice) {
        if (choiceFuture != null && choiceFuture.complete(choice)) {
            logChoiceFocus("выбор завершён: " + choice, null);
            diagnosticChoice = 0;
            gamepad.setEnabled(false);
            focusTimer.stop();
            ownerAccountButton.setEnabled(false);
            ownAccountButton.setEnabled(false);
        }
    }

    /**
     * Size and position are recomputed each time because the content mode may have changed.
     * setVisible is called only when the dialog is hidden, because it blocks on this modal dialog;
     * toFront and requestFocus bring an already open window forward.
     */
    private void showDialog() {
        dialog.setSize(dialogSize());
        dialog.setLocationRelativeTo(owner);
        dialog.toFront();
        dialog.requestFocus();
        if (!dialog.isVisible()) {
            dialog.setVisible(true);
        }
    }

    /**
     * Width is screen width minus 120, clamped to 620..900. Height is screen height minus 120,
     * clamped to 320..380; for the one-button warning screen it is screen height minus 40, clamped
     * to 380..620. Example: 1920x1080 gives 900x380, or 900x620 with one button; 800x600 gives
     * 680x380, or 680x560.
     */
    private Dimension dialogSize() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int width = Math.min(900, Math.max(620, screen.width - 120));
        int height = Math.min(380, Math.max(320, screen.height - 120));
        if (buttonsPanel.isVisible() && buttonsPanel.getComponentCount() == 1) {
            height = Math.min(620, Math.max(380, screen.height - 40));
        }
        return new Dimension(width, height);
    }

    /**
     * Replaces any earlier close timer; a negative delay is clamped to 0, and the timer fires
     * once.
     */
    private void scheduleClose(int delayMs) {
        cancelCloseTimer();
        closeTimer = new Timer(Math.max(0, delayMs), event -> disposeDialog());
        closeTimer.setRepeats(false);
        closeTimer.start();
    }

    private void cancelCloseTimer() {
        if (closeTimer != null) {
            closeTimer.stop();
            closeTimer = null;
        }
    }

    /**
     * Logs and ends the session, stops the timers and the gamepad, and releases any waiting
     * askSteamAccount caller with the fallback. The null checks cover a close before any dialog
     * was built. Hiding the modal dialog also returns from a pending setVisible(true), and
     * clearing the field makes ensureDialog build a new dialog next time.
     */
    private void disposeDialog() {
        logChoiceFocus("закрытие окна", null);
        diagnosticChoice = 0;
        cancelCloseTimer();
        if (focusTimer != null) {
            focusTimer.stop();
        }
        if (gamepad != null) {
            gamepad.setEnabled(false);
        }

        if (choiceFuture != null && !choiceFuture.isDone()) {
            choiceFuture.complete(SteamAccountChoice.LOGIN_OWN_ACCOUNT);
        }

        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Runs the task at once on the event thread and queues it otherwise, so from another thread
     * the public methods return before the work is done.
     */
    private void runOnEdt(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Chooses the Russian plural of "second": values from 11 to 14 modulo 100 always take
     * "секунд", and otherwise the last digit decides. Examples: 1 and 21 give "секунду", 3 gives
     * "секунды", and 12, 112 and 25 give "секунд".
     */
    private static String russianSeconds(int seconds) {
        int mod100 = seconds % 100;
        if (mod100 >= 11 && mod100 <= 14) {
            return "секунд";
        }

        return switch (seconds % 10) {
            case 1 -> "секунду";
            case 2, 3, 4 -> "секунды";
            default -> "секунд";
        };
    }
}
