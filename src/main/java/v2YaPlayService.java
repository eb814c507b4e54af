/*
 * Runs the YaPlay sessions ordered by the bot server, and the host process behind them. Every
 * command runs on its own thread, so session, Session.ended and hostWanted are shared. A
 * preparation and an end meet under synchronized(this), and between steps the preparation asks
 * advance whether its session was ended or dropped. A session goes through prepareSession, gamerIn
 * and endSession. The host is launched through the save queue's gate and closed before a reboot.
 * While a session is set, the save queue asks it for site ids and its game.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * YaPlay sessions of the bot server and the YaPlayHost that serves them. A session is prepared by
 * prepare_yaplay_session (splash, wallpaper, OnStart.bat, Steam, saves restored from S3, host
 * launched once the save queue allows it), the player comes in with yaplay_gamer_in, and
 * end_yaplay_session checks and syncs the saves, uploads the host's logs, runs OnStopIdle.bat and
 * restarts the PC. The active session also gives the save queue its site ids and the one game it
 * monitors, and the site save statuses are posted through v2SiteSaveTransport.
 */
@SuppressWarnings("unchecked")
public class v2YaPlayService {
    private static final String RUNAS_PATH = "C:\\Windows\\System32\\runas.exe";
    private static final String HOST_EXE = "YaPlayHost.exe";
    private static final String STEAM_REG_KEY = "HKCU\\Software\\Valve\\Steam";
    /**
     * Passed to v2SteamLoginShutdown.stop as its graceful and forced time limits, 20 s and 10 s.
     */
    private static final long STEAM_GRACEFUL_MS = 20_000L;
    private static final long STEAM_FORCE_MS = 10_000L;
    /**
     * Timeout handed to v2DispatcherClient.execute for both the first and the later host launches.
     */
    private static final long HOST_LAUNCH_TIMEOUT_MS = 30_000L;
    /**
     * Limit handed to the runas copy of the Apollo state file.
     */
    private static final long APOLLO_STATE_TIMEOUT_MS = 30_000L;
    /**
     * How long the splash is given to show the preparation error.
     */
    private static final int SPLASH_ERROR_MS = 15_000;

    /**
     * activeSaveQueueContext builds a fresh copy on each call, so changing one never touches the
     * session.
     */
    public static class SaveQueueContext {
        public String siteSessionId;
        public String siteUserId;
    }

    /**
     * The session's JSON, the last field of prepare_yaplay_session. saves is null when the player
     * has no saves of the game yet.
     */
    static final class Session {
        /**
         * Every field except ended is final and is set once by parseSession, so any thread may
         * read them without a lock.
         */
        final String siteSessionId;
        final String siteUserId;
        final int clientEquipment;
        final v2GameInfo game;
        final boolean ownerSteamAccount;
        final String savesBucket;
        final String savesObject;
        /**
         * Set by end_yaplay_session; a preparation still running stops at its next step.
         */
        volatile boolean ended;

        private Session(String siteSessionId, String siteUserId, int clientEquipment, v2GameInfo game,
                        boolean ownerSteamAccount, String savesBucket, String savesObject) {
            this.siteSessionId = siteSessionId;
            this.siteUserId = siteUserId;
            this.clientEquipment = clientEquipment;
            this.game = game;
            this.ownerSteamAccount = ownerSteamAccount;
            this.savesBucket = savesBucket;
            this.savesObject = savesObject;
        }
    }

    private final Main app;
    private final v2Settings settings;
    private final v2SiteSaveTransport siteSaveTransport;
    private final v2YaPlaySplash splash;
    private final v2YaPlayWallpaper wallpaper = new v2YaPlayWallpaper();
    /**
     * Written only under synchronized(this), but read without the lock by gamerIn,
     * activeSaveQueueContext and activeSaveGame, hence volatile. endSession leaves it set, so an
     * ended session still answers the save queue during the final sync.
     */
    private volatile Session session;
    /**
     * False after yaplay_host_off or the end of a session, so a launch delayed by the save queue
     * does not start the host any more.
     */
    private volatile boolean hostWanted;

    public v2YaPlayService(Main app, v2Settings settings) {
        this.app = app;
        this.settings = settings;
        this.siteSaveTransport = new v2SiteSaveTransport(app, settings);
        this.splash = new v2YaPlaySplash(app);
    }

    /**
     * The YaPlay commands of the bot server: prepare_yaplay_session, yaplay_gamer_in,
     * end_yaplay_session, yaplay_host_on, yaplay_host_off. Each runs on its own thread, so a
     * session waiting for the player's Steam choice does not hold back the others.
     */
    public void onServerMessage(v2ServerMessage message) {
        // The commands run in no fixed order: an end_yaplay_session can run while its preparation
        // is still working, which is what Session.ended and advance handle.
        Thread thread = new Thread(() -> {
            try {
                switch (message.type) {
                    case "prepare_yaplay_session" -> prepareSession(message);
                    case "yaplay_gamer_in" -> gamerIn(message);
                    case "end_yaplay_session" -> endSession(message);
                    case "yaplay_host_on" -> hostOn();
                    case "yaplay_host_off" -> hostOff();
                    default -> v2Loger.message(v2Message.newAlarm("YaPlay: неизвестная команда " + message.type, null));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                v2Loger.message(v2Message.newError("команда " + message.type + " прервана", e));
                answer(message, message.type + ": прервано");
            } catch (Exception e) {
                v2Loger.message(v2Message.newError("не удалось выполнить команду " + message.type, e));
                answer(message, message.type + ": " + e.getMessage());
            }
        }, "YaPlay " + message.type);
        thread.start();
    }

    // ===== prepare_yaplay_session =====

    private void prepareSession(v2ServerMessage message) {
        final Session prepared;
        try {
            // A malformed session is refused before any state or screen changes.
            prepared = parseSession(arg(message));
        } catch (Exception e) {
            refuse(message, e.getMessage());
            return;
        }
        v2SessionState busy = null;
        // Checking the state and claiming the PC inside one lock means two preparations, or a
        // preparation and an end, cannot both get through.
        synchronized (this) {
            // A player-in seen by the listener still counting down to FogPlay monitoring gives way
            // to the server's session (the autosaver moves on to FOGPLAY_MONITORING only from
            // FOGPLAY_START_DELAY); a monitored FogPlay session or another YaPlay one does not.
            if (settings.sessionState != v2SessionState.IDLE
                    && settings.sessionState != v2SessionState.FOGPLAY_START_DELAY) {
                busy = settings.sessionState;
            } else {
                session = prepared;
                hostWanted = true;
                settings.sessionStateChange(v2SessionState.YAPLAY_PREPARING,
                        "prepare_yaplay_session, siteSessionId=" + prepared.siteSessionId);
            }
        }
        if (busy != null) {
            refuse(message, "ПК занят, состояние сессии " + busy);
            return;
        }
        // The steps up to prepareSteam do not check ended, so an end that arrives meanwhile is
        // noticed at the first advance.
        v2GameInfo game = prepared.game;
        v2Loger.message(v2Message.newMessage("YaPlay: готовим сессию " + prepared.siteSessionId + ", игрок "
                + prepared.siteUserId + ", игра " + game.gName + " (" + game.gGuid + "), оборудование клиента "
                + prepared.clientEquipment));
        splash.show(game.gName);
        // A null setting counts as off.
        if (Boolean.TRUE.equals(settings.yaplayShowWallpaper)) {
            wallpaper.show(prepared.clientEquipment);
        }
        runBatch(settings.yaPlayOnStartPath, "OnStart");
        // May block until the player picks a Steam account on the splash.
        prepareSteam(prepared);

        // False means the session was ended or dropped. The preparation then stops without an
        // answer and leaves the screens to the path that ended it.
        if (!advance(prepared, v2SessionState.YAPLAY_RESTORING_SAVES, "восстановление сейвов " + game.gName)) {
            return;
        }
        if (!restoreSaves(prepared)) {
            failSession(message, prepared, "не удалось восстановить сейвы игры " + game.gName);
            return;
        }
        if (!advance(prepared, v2SessionState.YAPLAY_MONITORING, "сейвы готовы, ждем игрока")) {
            return;
        }
        splash.setStatus("Запускаем игровой сеанс...");
        // hostWanted was set when the PC was claimed, so the host starts now or when the save
        // queue allows it.
        requestHostLaunch();
    }

    /**
     * For example,
     * {"siteSessionId":42,"siteUserId":"u7","clientEquipment":2,"game":{"name":"G","sPath":"USER$G","gGuid":"a1","steam":false},"saves":null}
     * gives siteSessionId "42". No owner flag is needed because steam is false, and there are no
     * saves to restore. The parser's own error text is not kept in the thrown message.
     */
    static Session parseSession(String text) throws Exception {
        Object parsed;
        try {
            parsed = new JSONParser().parse(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("JSON сессии не разобран");
        }
        if (!(parsed instanceof JSONObject json)) {
            throw new IllegalArgumentException("JSON сессии не является объектом");
        }
        String siteSessionId = requiredString(json, "siteSessionId", "");
        String siteUserId = requiredString(json, "siteUserId", "");
        Object equipment = json.get("clientEquipment");
        // Any JSON number passes and is cut to an int later, so 2.9 becomes 2.
        if (!(equipment instanceof Number)) {
            throw missing("clientEquipment");
        }
        if (!(json.get("game") instanceof JSONObject gameJson)) {
            throw missing("game");
        }
        v2GameInfo game = new v2GameInfo(requiredString(gameJson, "name", "game."), "",
                requiredString(gameJson, "sPath", "game."), "", true);
        game.gGuid = requiredString(gameJson, "gGuid", "game.");
        // steam must be a JSON boolean; the string "true" is refused.
        if (!(gameJson.get("steam") instanceof Boolean steam)) {
            throw missing("game.steam");
        }
        game.steam = steam;
        boolean ownerSteamAccount = false;
        if (steam) {
            if (!(gameJson.get("ownerSteamAccount") instanceof Boolean owner)) {
                throw missing("game.ownerSteamAccount");
            }
            ownerSteamAccount = owner;
        }
        // The key must be present even when it has no value: a missing saves key is an error,
        // while a null saves means the player has no saves yet.
        if (!json.containsKey("saves")) {
            throw missing("saves");
        }
        String savesBucket = null;
        String savesObject = null;
        Object saves = json.get("saves");
        if (saves != null) {
            if (!(saves instanceof JSONObject savesJson)) {
                throw missing("saves");
            }
            savesBucket = requiredString(savesJson, "bucket", "saves.");
            savesObject = requiredString(savesJson, "object", "saves.");
        }
        return new Session(siteSessionId, siteUserId, ((Number) equipment).intValue(), game, ownerSteamAccount,
                savesBucket, savesObject);
    }

    /**
     * Blank strings and other JSON types, such as booleans, are refused. The prefix names the
     * nested field in the message, as in "нет поля game.sPath".
     */
    private static String requiredString(JSONObject json, String key, String prefix) {
        Object value = json.get(key);
        // Ids may come as JSON numbers as well as strings.
        if (!(value instanceof String || value instanceof Number) || value.toString().trim().isEmpty()) {
            throw missing(prefix + key);
        }
        return value.toString().trim();
    }

    private static IllegalArgumentException missing(String field) {
        return new IllegalArgumentException("нет поля " + field);
    }

    /**
     * Moves the session on unless end_yaplay_session came meanwhile.
     */
    private synchronized boolean advance(Session prepared, v2SessionState state, String reason) {
        // Because the method is synchronized, the check and the state change cannot interleave
        // with endSession's block. Either the end comes first and this returns false, or the state
        // moves on and the end overrides it afterwards.
        if (prepared.ended || session != prepared) {
            v2Loger.message(v2Message.newMessage("YaPlay: подготовка сессии " + prepared.siteSessionId
                    + " прекращена, состояние " + settings.sessionState));
            return false;
        }
        settings.sessionStateChange(state, reason);
        return true;
    }

    private void failSession(v2ServerMessage message, Session prepared, String reason) {
        synchronized (this) {
            // An ended or dropped session is left to the path that ended it; only the current
            // session is failed.
            if (prepared.ended || session != prepared) {
                return;
            }
            // Clearing session stops the save queue's lookups for it. Setting hostWanted to false
            // keeps a delayed launch from starting the host.
            session = null;
            hostWanted = false;
            settings.sessionStateChange(v2SessionState.FAILED, reason);
        }
        // The screens and the answer are handled outside the lock, and the splash is given 15 s
        // for the error text.
        splash.showErrorAndClose("Не удалось подготовить игровой сеанс. Обратитесь в поддержку.", SPLASH_ERROR_MS);
        wallpaper.hide();
        answer(message, message.type + ": " + reason);
    }

    /**
     * A Steam game asks which account to use; logging in with the player's own account needs Steam
     * closed first. Any other game closes Steam when yaPlayShutdownSteam is on.
     */
    private void prepareSteam(Session prepared) {
        final boolean stopSteam;
        // Only the LOGIN_OWN_ACCOUNT choice stops Steam; any other choice leaves it running.
        if (prepared.game.steam) {
            v2YaPlaySplash.SteamAccountChoice choice = splash.askSteamAccount(prepared.game.gName, prepared.ownerSteamAccount);
            v2Loger.message(v2Message.newMessage("YaPlay: выбран аккаунт Steam: " + choice));
            splash.setStatus(choice == v2YaPlaySplash.SteamAccountChoice.LOGIN_OWN_ACCOUNT
                    ? "Закрываем Steam для входа в ваш аккаунт..." : "Готовим игровой сеанс YaPlay...");
            stopSteam = choice == v2YaPlaySplash.SteamAccountChoice.LOGIN_OWN_ACCOUNT;
        } else {
            // A null setting leaves Steam running.
            stopSteam = Boolean.TRUE.equals(settings.yaPlayShutdownSteam);
        }
        if (!stopSteam) {
            return;
        }
        try {
            // The registry's SteamExe value names the executable to close.
            File steamExe = new File(v2Utils.getRegValue(STEAM_REG_KEY, "SteamExe").trim());
            v2SteamLoginShutdown.stop(steamExe, STEAM_GRACEFUL_MS, STEAM_FORCE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            v2Loger.message(v2Message.newError("YaPlay: закрытие Steam прервано", e));
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("YaPlay: не удалось закрыть Steam", e));
        } catch (LinkageError e) {
            v2Loger.message(v2Message.newError("YaPlay: не удалось закрыть Steam", new Exception(e)));
        }
    }

    private boolean restoreSaves(Session prepared) {
        // A null bucket means parseSession saw null saves; having nothing to restore counts as
        // success.
        if (prepared.savesBucket == null) {
            v2Loger.message(v2Message.newMessage("YaPlay: у игрока нет сейвов игры " + prepared.game.gName
                    + ", восстанавливать нечего"));
            return true;
        }
        MinioStorageService storage = app.minioStorageService;
        // If there are saves to restore but no storage is set up, the session fails.
        if (storage == null) {
            v2Loger.message(v2Message.newError("YaPlay: сейвы не восстановлены, S3 не настроен", null));
            return false;
        }
        splash.setStatus("Восстанавливаем ваши сейвы...");
        Path target = savePath(prepared.game.sPath);
        // The zip object is restored into the game's save folder. A failed result carries its own
        // message and exception into the log.
        v2SaveRestoreService.RestoreResult result = new v2SaveRestoreService().restoreZipObject(storage,
                prepared.savesBucket, prepared.savesObject, target, false, null, settings);
        if (!result.success) {
            v2Loger.message(v2Message.newError("YaPlay: " + result.message, result.exception));
            return false;
        }
        v2Loger.message(v2Message.newMessage("YaPlay: сейвы " + prepared.savesBucket + "/" + prepared.savesObject
                + " восстановлены в " + result.target));
        return true;
    }

    /**
     * The game's save folder: "USER$" stands for the user's home, as in the library's sPath.
     */
    private static Path savePath(String sPath) {
        // For example, home C:\Users\p and sPath USER$AppData\G give C:\Users\p\AppData\G. A
        // relative result is resolved against the working directory.
        return Paths.get(sPath.replace("USER$", System.getProperty("user.home") + "\\")).toAbsolutePath().normalize();
    }

    // ===== yaplay_gamer_in =====

    private void gamerIn(v2ServerMessage message) {
        String siteSessionId = arg(message);
        // The id must match the prepared session's id, so a stray or stale gamer-in is refused.
        if (siteSessionId.isEmpty()) {
            refuse(message, "нет поля siteSessionId");
            return;
        }
        Session active = session;
        // session is read once into active, so all the checks below look at the same session even
        // if the field changes meanwhile.
        if (active == null || active.ended || !settings.sessionState.isYaPlaySession()) {
            refuse(message, "нет подготовленной сессии YaPlay");
            return;
        }
        if (!siteSessionId.equals(active.siteSessionId)) {
            refuse(message, "сессия " + siteSessionId + " не подготовлена, подготовлена " + active.siteSessionId);
            return;
        }
        // Without a listener the gamer-in is only logged, but the splash still shows the launch.
        if (app.listener == null) {
            v2Loger.message(v2Message.newError("YaPlay: вход игрока не передан, слушатель не запущен", null));
        } else {
            app.listener.gamerIn();
        }
        splash.showGameLaunched(settings.yaPlayLaunchMessageSeconds);
    }

    // ===== end_yaplay_session =====

    private void endSession(v2ServerMessage message) throws IOException, InterruptedException {
        String siteSessionId = arg(message);
        if (siteSessionId.isEmpty()) {
            refuse(message, "нет поля siteSessionId");
            return;
        }
        // The end goes ahead even with no session or with another id. Both cases are logged as
        // alarms, and the PC still checks, syncs and restarts.
        synchronized (this) {
            Session active = session;
            if (active == null) {
                v2Loger.message(v2Message.newAlarm("YaPlay: завершается сессия " + siteSessionId
                        + " без подготовленной сессии", null));
            } else {
                // Marking the session ended under the lock stops its preparation at the next
                // advance.
                active.ended = true;
                if (!siteSessionId.equals(active.siteSessionId)) {
                    v2Loger.message(v2Message.newAlarm("YaPlay: завершается сессия " + siteSessionId
                            + ", подготовлена " + active.siteSessionId, null));
                }
            }
            // This keeps a launch that the save queue delayed from starting the host after the
            // end.
            hostWanted = false;
            settings.sessionStateChange(v2SessionState.YAPLAY_FINAL_CHECK, "end_yaplay_session, siteSessionId=" + siteSessionId);
        }
        splash.setStatus("Игровой сеанс завершен. Сохраняем сейвы...");
        v2AutoSaver autoSaver = app.autoSaver;
        if (autoSaver != null) {
            // Without an autoSaver both save steps are skipped, but the state still moves on and
            // the PC restarts.
            v2AutoSaver.SaveCheckResult check = autoSaver.forceCheckNow();
            v2Loger.message(v2Message.newMessage("YaPlay: финальная проверка сейвов: " + check.status
                    + ", изменено " + check.changedCount + ", ошибок " + check.failedCount + ", " + check.message));
        }
        settings.sessionStateChange(v2SessionState.YAPLAY_SYNC_PENDING, "синхронизация сейвов перед перезагрузкой");
        if (autoSaver != null) {
            boolean synced = autoSaver.syncCurrentYaPlaySessionBeforeReboot();
            v2Loger.message(v2Message.newMessage("YaPlay: сейвы сессии перед перезагрузкой "
                    + (synced ? "обработаны" : "не обработаны, очередь продолжит после перезагрузки")));
        }
        v2YaPlayHostLogs.collectAndUpload(settings, siteSessionId, "end_yaplay_session");
        runBatch(settings.yaPlayOnStopIdlePath, "OnStopIdle");
        v2Utils.restartPC(siteSessionId);
    }

    /**
     * Called by v2Utils.restartPC just before shutdown -f closes everything; siteSessionId is null
     * for a scheduled restart. The host is asked to close while it still can.
     */
    public void prepareForReboot(String siteSessionId) {
        v2Loger.message(v2Message.newMessage(siteSessionId == null
                ? "YaPlay: подготовка к перезагрузке по расписанию"
                : "YaPlay: подготовка к перезагрузке после сессии siteSessionId=" + siteSessionId));
        // Cleared first, so a delayed launch arriving during shutdown does nothing.
        hostWanted = false;
        splash.close();
        wallpaper.hide();
        if (hostExe() != null) {
            // taskkill without /F asks the host to close instead of killing it.
            stopHost(false);
        }
    }

    // ===== yaplay_host_on / yaplay_host_off and the host's launch =====

    private void hostOn() {
        // Set before the request because launchHostAfterSaveQueue refuses to start the host while
        // it is false.
        hostWanted = true;
        requestHostLaunch();
    }

    private void hostOff() {
        hostWanted = false;
        // With /F the host is killed at once.
        stopHost(true);
    }

    /**
     * The host starts once the save queue holds nothing that blocks it; otherwise the queue
     * launches it later through launchHostAfterSaveQueue.
     */
    private void requestHostLaunch() {
        // Launches stay interactive until the setting records a first launch; a null setting
        // counts as not done.
        boolean interactive = !Boolean.TRUE.equals(settings.yaPlayHostFirstLaunchDone);
        v2AutoSaver autoSaver = app.autoSaver;
        // Without an autoSaver there is no queue to wait for.
        if (autoSaver == null || autoSaver.isSaveQueueDoneForHost()) {
            launchHostAfterSaveQueue(interactive);
        } else {
            autoSaver.requestDelayedYaPlayHostLaunch(interactive);
        }
    }

    public void launchHostAfterSaveQueue(boolean interactive) {
        // Checked again here because the save queue may call this long after the request, when the
        // host is no longer wanted.
        if (!hostWanted) {
            v2Loger.message(v2Message.newMessage("YaPlay: запуск YaPlayHost не нужен, хост выключен"));
            return;
        }
        if (interactive) {
            // The first-launch flag is saved only when the launch started, so a failed one is
            // tried as interactive again next time.
            if (launchHostFirstTime()) {
                settings.markYaPlayHostFirstLaunchDone();
            }
            return;
        }
        File host = hostExe();
        String adminUser = trim(settings.adminUser);
        if (host == null || adminUser.isEmpty()) {
            v2Loger.message(v2Message.newError("YaPlay: YaPlayHost не запущен: "
                    + (host == null ? "файл " + HOST_EXE + " не найден" : "не указан пользователь-админ"), null));
            return;
        }
        // The exe path is quoted for Windows, so a folder name with spaces stays one argument.
        String command = v2Utils.quoteWindowsArgument(host.getAbsolutePath());
        try {
            try {
                // If the dispatcher answers but fails, an IOException is thrown and logged below,
                // with no runas attempt. Only an unavailable dispatcher falls back to runas.
                v2DispatcherClient.Result result = v2DispatcherClient.execute(command, host.getParentFile(), true, false,
                        HOST_LAUNCH_TIMEOUT_MS);
                if (!result.ok) {
                    throw new IOException(result.error);
                }
                v2Loger.message(v2Message.newMessage("YaPlay: YaPlayHost запущен через службу YaEyeDispatcher"));
                return;
            } catch (v2DispatcherClient.DispatcherUnavailableException e) {
                v2Loger.message(v2Message.newMessage("Служба YaEyeDispatcher недоступна, YaPlayHost запускается через runas: "
                        + e.getMessage()));
            }
            // runas /savecred uses the password kept by the interactive first launch and returns as
            // soon as the host is started.
            List<String> runas = new ArrayList<>();
            runas.add(RUNAS_PATH);
            runas.add("/user:" + adminUser);
            runas.add("/savecred");
            runas.add(command);
            v2Utils.executeWindowsCommandHidden(runas);
            v2Loger.message(v2Message.newMessage("YaPlay: YaPlayHost запущен через runas"));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            v2Loger.message(v2Message.newError("YaPlay: запуск YaPlayHost прерван", e));
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("YaPlay: не удалось запустить YaPlayHost", e));
        }
    }

    /**
     * YaPlayHost's first run as the admin user with its setup key, through YaEyeDispatcher, or
     * else in the visible runas console where the admin types the password once (/savecred keeps
     * it for later launches). Runs on the EDT from the settings window; true once started.
     */
    public boolean launchHostFirstTime() {
        String setupKey = trim(settings.yaPlayHostSetupKey);
        if (setupKey.isEmpty()) {
            v2Loger.message(v2Message.newAlarm("YaPlay: первый запуск YaPlayHost невозможен, setup key не получен от сервера", null));
            return false;
        }
        File host = hostExe();
        if (host == null) {
            v2Loger.message(v2Message.newError("YaPlay: первый запуск невозможен, файл " + HOST_EXE + " не найден: "
                    + trim(settings.yaPlayHostPath), null));
            return false;
        }
        String adminUser = trim(settings.adminUser);
        if (adminUser.isEmpty()) {
            v2Loger.message(v2Message.newError("YaPlay: первый запуск невозможен, не указан пользователь-админ", null));
            return false;
        }
        // The setup key is appended after the quoted path. On failure the log masks the key in the
        // message and omits the exception object, whose trace would show the key unmasked.
        String command = v2Utils.quoteWindowsArgument(host.getAbsolutePath()) + " --setup-key=" + setupKey;
        try {
            try {
                v2DispatcherClient.Result result = v2DispatcherClient.execute(command, host.getParentFile(), true, false,
                        HOST_LAUNCH_TIMEOUT_MS);
                if (!result.ok) {
                    throw new IOException(result.error);
                }
                v2Loger.message(v2Message.newMessage("YaPlay: YaPlayHost запущен первый раз через службу YaEyeDispatcher"));
                return true;
            } catch (v2DispatcherClient.DispatcherUnavailableException e) {
                v2Loger.message(v2Message.newMessage("Служба YaEyeDispatcher недоступна, первый запуск YaPlayHost в окне runas: "
                        + e.getMessage()));
            }
            // Any exception from here, including a failed dispatcher result above, makes the
            // method return false.
            v2Utils.executeRunasCommandInteractive(RUNAS_PATH, adminUser, command, host.getParentFile(), true);
            v2Loger.message(v2Message.newMessage("YaPlay: YaPlayHost запущен первый раз через runas"));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            v2Loger.message(v2Message.newError("YaPlay: первый запуск YaPlayHost прерван", e));
            return false;
        } catch (Exception e) {
            // The setup key stays out of the log.
            v2Loger.message(v2Message.newError("YaPlay: первый запуск YaPlayHost не удался: "
                    + String.valueOf(e.getMessage()).replace(setupKey, "<скрыто>"), null));
            return false;
        }
    }

    /**
     * Closes every process named YaPlayHost.exe by running taskkill as the admin user through a
     * hidden runas; force adds /F.
     */
    private void stopHost(boolean force) {
        String adminUser = trim(settings.adminUser);
        if (adminUser.isEmpty()) {
            v2Loger.message(v2Message.newError("YaPlay: YaPlayHost не остановлен, не указан пользователь-админ", null));
            return;
        }
        try {
            // The host runs as the admin user, so it is closed as that user.
            v2Utils.executeRunasCommandHidden(RUNAS_PATH, adminUser, "taskkill /IM " + HOST_EXE + (force ? " /F" : ""));
            v2Loger.message(v2Message.newMessage("YaPlay: YaPlayHost остановлен"));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            v2Loger.message(v2Message.newError("YaPlay: остановка YaPlayHost прервана", e));
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("YaPlay: не удалось остановить YaPlayHost", e));
        }
    }

    /**
     * Null unless the setting names an existing regular file; an empty path always gives null.
     */
    private File hostExe() {
        String path = trim(settings.yaPlayHostPath);
        File host = new File(path);
        return !path.isEmpty() && host.isFile() ? host : null;
    }

    // ===== Apollo =====

    /**
     * The Apollo web password from Apollo/config/sunshine_state.json beside YaPlayHost.exe. The
     * file belongs to the admin user, so when it can't be read directly it is copied out as that
     * user.
     */
    public String readApolloPassword() throws Exception {
        String hostPath = trim(settings.yaPlayHostPath);
        // A bare file name has no parent and is refused like an empty setting.
        Path hostDir = hostPath.isEmpty() ? null : Paths.get(hostPath).getParent();
        if (hostDir == null) {
            throw new IOException("не указан путь к " + HOST_EXE);
        }
        Path stateFile = hostDir.resolve("Apollo").resolve("config").resolve("sunshine_state.json").toAbsolutePath().normalize();
        String text;
        // A direct read is tried first, so only an unreadable file costs a runas copy.
        if (Files.isReadable(stateFile)) {
            text = Files.readString(stateFile, StandardCharsets.UTF_8);
        } else {
            String adminUser = trim(settings.adminUser);
            if (adminUser.isEmpty()) {
                throw new IOException("файл недоступен и не указан пользователь-админ: " + stateFile);
            }
            // The copy goes to a public temp file with a random name, so parallel reads cannot
            // collide. The finally block deletes it even when the copy or the wait fails.
            Path copy = v2Utils.createPublicTempPath("yaeye-apollo-state-" + UUID.randomUUID() + ".json");
            try {
                // Runs cmd's copy as the admin user into the temp path and waits at most 30 s for
                // the copied text.
                text = v2Utils.executeRunasCommandAndWaitForTextFile(RUNAS_PATH, adminUser,
                        "cmd.exe /d /c copy /Y \"" + stateFile + "\" \"" + copy + "\" >NUL",
                        copy, APOLLO_STATE_TIMEOUT_MS, 500L);
            } finally {
                Files.deleteIfExists(copy);
            }
        }
        // Every byte-order mark character is removed before parsing.
        Object parsed = new JSONParser().parse(text.replace("\uFEFF", ""));
        Object password = parsed instanceof JSONObject json ? json.get("password") : null;
        // A missing or empty password is an error; a value that is not a string is returned as its
        // text.
        if (password == null || password.toString().isEmpty()) {
            throw new IOException("в " + stateFile + " нет пароля Apollo");
        }
        return password.toString();
    }

    // ===== the save queue's site statuses and context =====

    public void sendSiteSaveUploading(String sessionUUID, String gGuid, String siteSessionId, String siteUserId) {
        // The send result is dropped here; sendSaveQueueSiteSaveStatus returns it.
        siteSaveTransport.sendStatus(statusPayload("uploading", sessionUUID, gGuid, siteSessionId, siteUserId, ""));
    }

    public v2SiteSaveTransport.StatusSendResult sendSaveQueueSiteSaveStatus(String status, String sessionUUID, String gGuid,
                                                                            String siteSessionId, String siteUserId, String error) {
        return siteSaveTransport.sendStatus(statusPayload(status, sessionUUID, gGuid, siteSessionId, siteUserId, error));
    }

    /**
     * The monitor backed up changed saves into the shadow: the site learns they are pending
     * upload, one status per changed game of the session.
     */
    public void sendPendingSiteSaveStatus(v2AutoSaver.SaveCheckResult result) {
        // Games outside the active session are logged and skipped. The error text is sent only
        // when the check did not succeed.
        for (String gGuid : result.changedGameGuids) {
            SaveQueueContext context = activeSaveQueueContext(gGuid);
            if (context == null) {
                v2Loger.message(v2Message.newMessage("YaPlay pending site_saves не отправлен: игра " + gGuid
                        + " не относится к сессии YaPlay"));
                continue;
            }
            siteSaveTransport.sendStatus(statusPayload("pending", settings.sessionUUID, gGuid, context.siteSessionId,
                    context.siteUserId, result.success() ? "" : result.message));
        }
    }

    public SaveQueueContext activeSaveQueueContext(String gGuid) {
        Session active = session;
        // gGuid is compared trimmed and case-insensitively, and parseSession stored the session's
        // gGuid trimmed.
        if (active == null || gGuid == null || !gGuid.trim().equalsIgnoreCase(active.game.gGuid)) {
            return null;
        }
        SaveQueueContext context = new SaveQueueContext();
        context.siteSessionId = active.siteSessionId;
        context.siteUserId = active.siteUserId;
        return context;
    }

    public v2GameInfo activeSaveGame() {
        Session active = session;
        if (active == null) {
            // Throws instead of returning null, so callers must only ask while a session is set.
            throw new IllegalStateException("нет подготовленной сессии YaPlay");
        }
        return active.game;
    }

    private static JSONObject statusPayload(String status, String sessionUUID, String gGuid, String siteSessionId,
                                            String siteUserId, String error) {
        JSONObject payload = new JSONObject();
        payload.put("status", status);
        // Ids are sent trimmed, with null as "". The error text keeps its spacing.
        payload.put("sessionUUID", trim(sessionUUID));
        payload.put("gGuid", trim(gGuid));
        payload.put("siteSessionId", trim(siteSessionId));
        payload.put("siteUserId", trim(siteUserId));
        payload.put("error", error == null ? "" : error);
        return payload;
    }

    // ===== the Steam "Running" reset at start =====

    /**
     * A reboot during a game leaves Steam's Running flags at 1 (HKCU\Software\Valve\Steam\Apps\<id>
     * Running and RunningAppID), and the host would take the game for running. Handed to
     * v2Listener.resetSteamRunningOnceOnStartup.
     */
    public void resetSteamRunningFlags() {
        try {
            List<String> runningKeys = new ArrayList<>();
            // /s walks every subkey of Apps and /v limits the output to Running values. Error
            // output is merged into the same stream, and its lines never match the value pattern.
            Process query = new ProcessBuilder("reg", "query", STEAM_REG_KEY + "\\Apps", "/s", "/v", "Running")
                    .redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so a full pipe cannot stall reg. It is
            // decoded with native.encoding, falling back to the default charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(query.getInputStream(),
                    Charset.forName(System.getProperty("native.encoding", Charset.defaultCharset().name()))))) {
                String key = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    // reg prints each key's full name on its own line starting with HKEY_,
                    // followed by its values, so the latest such line names the key a Running
                    // value belongs to.
                    if (line.startsWith("HKEY_")) {
                        key = line.trim();
                    } else if (key != null && line.trim().matches("(?i)Running\\s+REG_DWORD\\s+0x0*[1-9a-f][0-9a-f]*")) {
                        // Only a non-zero DWORD counts: 0x1 and 0x10 match, while 0x0 and 0x00 do
                        // not.
                        runningKeys.add(key);
                    }
                }
            }
            // reg query exits with 1 when no Running value exists; that leaves nothing to reset.
            query.waitFor();
            for (String key : runningKeys) {
                v2Utils.executeCommand(List.of("reg", "add", key, "/v", "Running", "/t", "REG_DWORD", "/d", "0", "/f"));
            }
            // RunningAppID is reset even when no game had the flag.
            v2Utils.executeCommand(List.of("reg", "add", STEAM_REG_KEY, "/v", "RunningAppID", "/t", "REG_DWORD", "/d", "0", "/f"));
            v2Loger.message(v2Message.newMessage("Steam Running сброшен при старте, игр с флагом: " + runningKeys.size()));
        } catch (IOException e) {
            // Failures reach the caller unchecked; an interruption restores the thread's flag
            // first.
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("сброс Steam Running прерван", e);
        }
    }

    // ===== common =====

    /**
     * OnStart.bat / OnStopIdle.bat of the owner, run in their folder; a failure is only logged.
     */
    private void runBatch(String path, String name) {
        String file = trim(path);
        if (file.isEmpty()) {
            return;
        }
        File batch = new File(file).getAbsoluteFile();
        try {
            // cmd /d skips AutoRun commands, and the batch runs in its own folder.
            v2Utils.executeCommandInWorkingDir(List.of("cmd.exe", "/d", "/c", batch.getPath()), batch.getParentFile());
            v2Loger.message(v2Message.newMessage("YaPlay: " + name + " выполнен: " + batch));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            v2Loger.message(v2Message.newError("YaPlay: " + name + " прерван: " + batch, e));
        } catch (Exception e) {
            v2Loger.message(v2Message.newError("YaPlay: не удалось выполнить " + name + ": " + batch, e));
        }
    }

    private void refuse(v2ServerMessage message, String reason) {
        v2Loger.message(v2Message.newAlarm("YaPlay: команда " + message.type + " отклонена: " + reason, null));
        answer(message, message.type + " отклонена: " + reason);
    }

    private void answer(v2ServerMessage message, String text) {
        // For example, pcGuid P, sessionUUID S, id 9, userId U and text T give #answer:P:S:9:U:T.
        message.sendAnswer("#answer:" + settings.pcGuid + ":" + settings.sessionUUID + ":" + message.id + ":"
                + settings.userId + ":" + text);
    }

    private static String arg(v2ServerMessage message) {
        // Empty when there is no first argument or it is null; any further arguments are ignored.
        return message.args.length > 0 && message.args[0] != null ? message.args[0].trim() : "";
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
