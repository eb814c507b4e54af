/*
 * Backs up changed game save folders into a per-session shadow folder, then moves each backed-up
 * game through a state machine stored on disk (copying, archive_pending, tmp_pending, done,
 * failed_no_source). That state machine zips the folder, uploads and checks the archive in the tmp
 * bucket, reports status for YaPlay sessions and cleans up. The monitoring thread (run) compares
 * folder snapshots on a timer and answers forced checks through one shared CompletableFuture. A
 * separate worker thread walks earlier session folders pass after pass. Each transition is
 * committed by atomically rewriting a per-game .state.json before any file is deleted, and the
 * queue flags live under saveQueueLock.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;
import java.util.zip.CRC32C;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class v2AutoSaver extends Thread implements v2Listener.GamerInListener {

	/**
	 * Diagnostic threshold for forceCheckNow. After 10 minutes it logs an alarm but keeps waiting
	 * in awaitForcedCheckCompletion, so a slow check is never abandoned.
	 */
	private static final long FORCE_CHECK_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
	/**
	 * Pause after a worker pass that made no progress. A pass with progress waits only 250 ms, so
	 * a queue with work drains quickly while an idle queue polls every 30 seconds unless notifyAll
	 * ends the wait early.
	 */
	private static final long SAVE_QUEUE_IDLE_WAIT_MS = TimeUnit.SECONDS.toMillis(30);
	/**
	 * Window that the pre-reboot sync waiter allows for each step of the current session to show
	 * progress. A recorded progress or a successful atomic step restarts it at the full 300
	 * seconds, so there is no single overall limit for the whole sync.
	 */
	private static final long YAPLAY_CURRENT_SESSION_SYNC_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(300);
	/**
	 * Version stamped by writeState whenever upgradeVersion is true. parseState rejects files
	 * above it, and done states below version 3 take the legacy branch of processDoneState.
	 */
	static final int CURRENT_STATE_VERSION = 4;

	/**
	 * copying is written before a copy into the shadow starts. archive_pending means the folder
	 * must be zipped, tmp_pending means the ZIP must be confirmed in the tmp bucket, and done
	 * means only local cleanup is left.
	 */
	private static final String STATE_COPYING = "copying";
	private static final String STATE_ARCHIVE_PENDING = "archive_pending";
	private static final String STATE_TMP_PENDING = "tmp_pending";
	/**
	 * policy_pending and perm_pending are only read: processLegacyPublisherState maps them back to
	 * archive_pending or tmp_pending.
	 */
	private static final String STATE_POLICY_PENDING = "policy_pending";
	private static final String STATE_PERM_PENDING = "perm_pending";
	private static final String STATE_DONE = "done";
	private static final String STATE_FAILED_NO_SOURCE = "failed_no_source";
	/**
	 * Exists only in memory, for files whose version is newer than CURRENT_STATE_VERSION;
	 * processBackupState never writes it.
	 */
	private static final String STATE_UNSUPPORTED_VERSION = "unsupported_version";

	private final Main app;
	private final v2Settings settings;
	private final v2SiteSaveTransport siteSaveTransport;
	/**
	 * Monitored save folders in DirInfo.compareTo order (descending srcPath); two games with the
	 * same srcPath collapse to one entry. Filled once in run before the baselines are taken.
	 */
	private final TreeSet<DirInfo> dirs = new TreeSet<>();
	/**
	 * Held for every checkAndBackupChangedDirs call through runSaveCheck, so two checks never
	 * overlap.
	 */
	private final Object checkLock = new Object();
	/**
	 * Guards only forceCheckFuture.
	 */
	private final Object forceCheckLock = new Object();
	/**
	 * Monitor for the save-queue, host-gate and pre-reboot sync fields below. notifyAll on it
	 * wakes both the worker and a thread waiting in syncCurrentYaPlaySessionBeforeReboot.
	 */
	private final Object saveQueueLock = new Object();
	/**
	 * Shared by all concurrent forceCheckNow callers until it is completed; a new future replaces
	 * it only after the old one is done.
	 */
	private CompletableFuture<SaveCheckResult> forceCheckFuture;
	/**
	 * True only while monitoredSleep is inside sleep. forceCheckNow interrupts the monitoring
	 * thread only then, never in the middle of a check.
	 */
	private volatile boolean sleeping;
	private boolean saveQueueWorkerStarted;
	private boolean saveQueueRunning;
	/**
	 * Set once app.minioStorageService is seen or notifyS3Ready is called. Tmp uploads and
	 * retention run only while it is true and the service is non-null.
	 */
	private boolean s3Ready;
	private boolean wssReady;
	/**
	 * Pending request from requestDelayedYaPlayHostLaunch. It is consumed by the first
	 * updateSaveQueueHostGate call that opens the gate, and the interactive flag beside it is ORed
	 * across requests.
	 */
	private boolean delayedYaPlayHostLaunch;
	private boolean delayedYaPlayHostInteractiveLaunch;
	/**
	 * Set by the last finished normal pass that ran with no sync active. It starts false when the
	 * worker is first started and becomes true only after a pass finds no blocking state.
	 */
	private boolean saveQueueAllowsHost;
	/**
	 * Limits the "no previous sessions" message to one line until an earlier session is seen
	 * again. Only the worker thread touches it.
	 */
	private boolean saveQueueNoPreviousLogged;
	private Thread saveQueueWorkerThread;
	/**
	 * Non-empty while a pre-reboot sync is requested; the worker's passes then handle only this
	 * session's folder.
	 */
	private String currentYaPlaySyncSessionUUID = "";
	private CompletableFuture<Boolean> currentYaPlaySyncFuture;
	/**
	 * System.nanoTime value after which the sync waiter gives up. It does not count while an
	 * atomic step, or a normal operation on another session, is running.
	 */
	private long currentYaPlaySyncProgressDeadlineNanos;
	private boolean currentYaPlayAtomicStepRunning;
	/**
	 * Window time that was left when the running atomic step began. A failed step resumes with
	 * this amount instead of a fresh window.
	 */
	private long currentYaPlayAtomicStepRemainingNanos;
	/**
	 * Set whenever a sync ends, whether by success, failure, timeout or error. The worker then
	 * waits without taking passes until the next sync request clears it, so the queue stays still
	 * until reboot.
	 */
	private boolean saveQueuePausedForYaPlayReboot;
	/**
	 * Marks that the worker is inside processSessionQueue for an earlier session, or inside
	 * retention under the marker "retention". The sync waiter does not count time while such an
	 * operation runs for a different session.
	 */
	private boolean normalSaveQueueOperationRunning;
	private String normalSaveQueueOperationSessionUUID = "";

	public v2AutoSaver(Main app, v2Settings settings) {
		this.app = app;
		this.settings = settings;
		this.siteSaveTransport = new v2SiteSaveTransport();
		// Creates the shadow root now and logs an alarm on failure; each later pass repeats the
		// attempt silently through processSaveQueueOnce.
		ensureShadowRootExists(true);
	}

	/**
	 * Zipping is done by the worker's archive_pending step, so this only starts the worker.
	 */
	public void zipPreviousSaves() {
		startSaveQueueWorker();
	}

	/**
	 * Also wakes the worker, so a pass starts at once instead of after its idle wait.
	 */
	public void sendSavesToS3() {
		startSaveQueueWorker();
		synchronized (saveQueueLock) {
			saveQueueLock.notifyAll();
		}
	}

	/**
	 * The first call starts a non-daemon worker and closes the host gate; later calls only wake
	 * it. The s3Ready check runs on every call, so a storage service created after startup is
	 * picked up here.
	 */
	public void startSaveQueueWorker() {
		synchronized (saveQueueLock) {
			if (app.minioStorageService != null) {
				s3Ready = true;
			}
			if (saveQueueWorkerStarted) {
				saveQueueLock.notifyAll();
				return;
			}
			saveQueueWorkerStarted = true;
			saveQueueAllowsHost = false;
			saveQueueWorkerThread = new Thread(this::runSaveQueueWorker, "SaveQueueWorker");
			saveQueueWorkerThread.setDaemon(false);
			saveQueueWorkerThread.start();
		}
	}

	public void notifyS3Ready() {
		synchronized (saveQueueLock) {
			s3Ready = true;
			saveQueueLock.notifyAll();
		}
	}

	public void notifyWssReady() {
		synchronized (saveQueueLock) {
			wssReady = true;
			saveQueueLock.notifyAll();
		}
	}

	/**
	 * Stays false while any earlier session holds a state other than done or failed_no_source, and
	 * until the first normal pass has finished.
	 */
	public boolean isSaveQueueDoneForHost() {
		synchronized (saveQueueLock) {
			return saveQueueAllowsHost;
		}
	}

	/**
	 * Blocks the caller until the worker has handled the current session's shadow folder, or until
	 * one step shows no progress within its window. Returns true only when such a pass ends in
	 * SUCCESS. Every ending path sets saveQueuePausedForYaPlayReboot, so afterwards the worker
	 * takes no more passes.
	 */
	public boolean syncCurrentYaPlaySessionBeforeReboot() {
		final String sessionUUID = trim(settings.sessionUUID);
		// A blank session UUID would point at no folder, so the sync is refused.
		if (sessionUUID.isEmpty()) {
			v2Loger.message(v2Message.newAlarm(
					"YaPlay-синхронизация текущей тени не запущена: sessionUUID пустой", null));
			return false;
		}
		CompletableFuture<Boolean> resultFuture = new CompletableFuture<>();
		synchronized (saveQueueLock) {
			// A second concurrent caller gets false at once and does not replace the running
			// future.
			if (currentYaPlaySyncFuture != null && !currentYaPlaySyncFuture.isDone()) {
				v2Loger.message(v2Message.newAlarm(
						"YaPlay-синхронизация текущей тени уже выполняется: sessionUUID="
								+ sessionUUID, null));
				return false;
			}
			currentYaPlaySyncSessionUUID = sessionUUID;
			currentYaPlaySyncFuture = resultFuture;
			// The window starts now; each recorded progress later pushes this deadline forward.
			currentYaPlaySyncProgressDeadlineNanos =
					System.nanoTime() + TimeUnit.MILLISECONDS
							.toNanos(YAPLAY_CURRENT_SESSION_SYNC_TIMEOUT_MS);
			currentYaPlayAtomicStepRunning = false;
			currentYaPlayAtomicStepRemainingNanos = 0L;
			// Clearing the pause lets a worker parked after an earlier sync take passes again.
			saveQueuePausedForYaPlayReboot = false;
			saveQueueLock.notifyAll();
		}
		// The fields are set before the worker is started or woken, so its first pass already sees
		// the sync session.
		startSaveQueueWorker();
		v2Loger.message(v2Message.newMessage(
				"Запущена синхронизация текущей YaPlay-тени перед reboot: sessionUUID="
						+ sessionUUID
						+ ", таймаут ожидания прогресса одного шага="
						+ TimeUnit.MILLISECONDS.toSeconds(
						YAPLAY_CURRENT_SESSION_SYNC_TIMEOUT_MS)
						+ " секунд"));
		try {
			synchronized (saveQueueLock) {
				while (!resultFuture.isDone()) {
					// While the worker is busy with another session's folder or with retention,
					// waiting does not count toward the window. The worker restarts the full
					// window when that operation ends.
					if (normalSaveQueueOperationRunning
							&& !Objects.equals(
									normalSaveQueueOperationSessionUUID, sessionUUID)) {
						saveQueueLock.wait();
						continue;
					}
					// Time inside an atomic step never counts; endCurrentYaPlayAtomicStep sets the
					// next deadline.
					if (currentYaPlayAtomicStepRunning) {
						saveQueueLock.wait();
						continue;
					}
					// Example: with 40 s left the wait is 40000 ms. With 0.4 ms left, toMillis
					// gives 0 and Math.max raises it to 1, because wait(0) would block with no
					// limit.
					long remainingNanos = currentYaPlaySyncProgressDeadlineNanos
							- System.nanoTime();
					if (remainingNanos <= 0L) {
						break;
					}
					saveQueueLock.wait(Math.max(
							1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos)));
				}
				// The worker may have completed the future while this thread was waking up, and
				// its result wins over the timeout.
				if (resultFuture.isDone()) {
					return resultFuture.getNow(false);
				}
				// Timeout: the sync is cleared so the worker abandons the pre-reboot pass, and the
				// queue is paused for the reboot.
				currentYaPlaySyncSessionUUID = "";
				currentYaPlaySyncFuture = null;
				currentYaPlaySyncProgressDeadlineNanos = 0L;
				currentYaPlayAtomicStepRunning = false;
				currentYaPlayAtomicStepRemainingNanos = 0L;
				saveQueuePausedForYaPlayReboot = true;
				resultFuture.complete(false);
				saveQueueLock.notifyAll();
			}
			v2Loger.message(v2Message.newAlarm(
					"Следующий шаг текущей YaPlay-тени не дал прогресса за "
							+ TimeUnit.MILLISECONDS.toSeconds(
							YAPLAY_CURRENT_SESSION_SYNC_TIMEOUT_MS)
							+ " секунд; reboot продолжит штатное восстановление очереди: "
							+ "sessionUUID=" + sessionUUID, null));
			return false;
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller, and the same cleanup as a timeout
			// follows.
			Thread.currentThread().interrupt();
			synchronized (saveQueueLock) {
				currentYaPlaySyncSessionUUID = "";
				currentYaPlaySyncFuture = null;
				currentYaPlaySyncProgressDeadlineNanos = 0L;
				currentYaPlayAtomicStepRunning = false;
				currentYaPlayAtomicStepRemainingNanos = 0L;
				saveQueuePausedForYaPlayReboot = true;
				saveQueueLock.notifyAll();
			}
			v2Loger.message(v2Message.newAlarm(
					"Ожидание очистки текущей YaPlay-тени прервано: sessionUUID="
							+ sessionUUID, e));
			return false;
		} catch (Exception e) {
			synchronized (saveQueueLock) {
				currentYaPlaySyncSessionUUID = "";
				currentYaPlaySyncFuture = null;
				currentYaPlaySyncProgressDeadlineNanos = 0L;
				currentYaPlayAtomicStepRunning = false;
				currentYaPlayAtomicStepRemainingNanos = 0L;
				saveQueuePausedForYaPlayReboot = true;
				saveQueueLock.notifyAll();
			}
			v2Loger.message(v2Message.newAlarm(
					"Ошибка ожидания очистки текущей YaPlay-тени: sessionUUID="
							+ sessionUUID, e));
			return false;
		}
	}

	/**
	 * Records that a host launch must wait for the queue. The launch runs on a new thread once a
	 * pass opens the gate, and it is interactive if any request asked for that.
	 */
	public void requestDelayedYaPlayHostLaunch(boolean interactiveFirstLaunch) {
		synchronized (saveQueueLock) {
			delayedYaPlayHostLaunch = true;
			delayedYaPlayHostInteractiveLaunch =
					delayedYaPlayHostInteractiveLaunch || interactiveFirstLaunch;
			v2Loger.message(v2Message.newMessage(
					"Запуск YaPlayHost отложен: очередь сейвов еще содержит блокирующие состояния"));
			saveQueueLock.notifyAll();
		}
	}

	@Override
	public void interrupt() {
		// Also stops the queue worker, which runs on its own thread. forceCheckNow calls
		// super.interrupt instead, so waking the monitor leaves the worker running.
		super.interrupt();
		synchronized (saveQueueLock) {
			if (saveQueueWorkerThread != null) {
				saveQueueWorkerThread.interrupt();
			}
			saveQueueLock.notifyAll();
		}
	}

	/**
	 * Worker loop. Each round runs one pass, updates the host gate, completes a pending sync if it
	 * is ready, then waits for a time chosen by the pass result. It exits only when interrupted.
	 */
	private void runSaveQueueWorker() {
		v2Loger.message(v2Message.newMessage("Запущен worker очереди старых теневых сейвов"));
		while (!Thread.currentThread().isInterrupted()) {
			synchronized (saveQueueLock) {
				// Parked here between a finished sync and the next sync request;
				// syncCurrentYaPlaySessionBeforeReboot clears the flag.
				while (saveQueuePausedForYaPlayReboot && !Thread.currentThread().isInterrupted()) {
					try {
						saveQueueLock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				saveQueueRunning = true;
			}
			SaveQueuePassResult passResult;
			try {
				passResult = processSaveQueueOnce();
			} catch (Exception e) {
				// A pass that threw did not see the whole queue, so the host gate must stay
				// closed.
				passResult = new SaveQueuePassResult();
				// An unfinished pass has not seen the whole queue, so the host keeps waiting.
				passResult.blocksHost = true;
				v2Loger.message(v2Message.newAlarm(
						"worker очереди сейвов завершил проход с ошибкой", e));
			} finally {
				synchronized (saveQueueLock) {
					saveQueueRunning = false;
				}
			}
			final boolean currentYaPlaySyncActive;
			synchronized (saveQueueLock) {
				currentYaPlaySyncActive = !currentYaPlaySyncSessionUUID.isEmpty()
						|| saveQueuePausedForYaPlayReboot;
			}
			// A pre-reboot pass looks at one session only, so it must neither open nor close the
			// host gate.
			if (!passResult.preRebootYaPlayPass && !currentYaPlaySyncActive) {
				updateSaveQueueHostGate(!passResult.blocksHost);
			}
			completeCurrentYaPlaySyncIfReady(passResult);
			synchronized (saveQueueLock) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				try {
					// Paused for reboot: wait with no timeout until a new sync request or an
					// interrupt.
					if (saveQueuePausedForYaPlayReboot) {
						saveQueueLock.wait();
					} else if (!passResult.preRebootYaPlayPass
							&& !currentYaPlaySyncSessionUUID.isEmpty()) {
						continue;
					} else {
						// Example: a pass that zipped one folder waits 250 ms. A pass that only
						// waited for storage waits 30 s unless notifyAll ends the wait early.
						long waitMs = passResult.madeProgress ? 250L : SAVE_QUEUE_IDLE_WAIT_MS;
						saveQueueLock.wait(waitMs);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Завершает ожидание текущей YaPlay-синхронизации, когда pre-reboot проход
	 * дал окончательный (не повторяемый) результат.
	 */
	private void completeCurrentYaPlaySyncIfReady(SaveQueuePassResult passResult) {
		// RETRYABLE means more passes are needed; the waiter's deadline decides when to stop.
		if (!passResult.preRebootYaPlayPass
				|| passResult.sessionOutcome == SessionProcessOutcome.RETRYABLE) {
			return;
		}
		// TERMINAL_FAILURE gives false; SUCCESS gives true.
		final boolean success = passResult.sessionOutcome == SessionProcessOutcome.SUCCESS;
		final String sessionUUID;
		synchronized (saveQueueLock) {
			// The waiter may already have timed out and completed the future itself.
			if (currentYaPlaySyncFuture == null || currentYaPlaySyncFuture.isDone()) {
				return;
			}
			sessionUUID = currentYaPlaySyncSessionUUID;
			final CompletableFuture<Boolean> future = currentYaPlaySyncFuture;
			currentYaPlaySyncSessionUUID = "";
			currentYaPlaySyncFuture = null;
			currentYaPlaySyncProgressDeadlineNanos = 0L;
			currentYaPlayAtomicStepRunning = false;
			currentYaPlayAtomicStepRemainingNanos = 0L;
			// Pausing keeps the worker away from every session between this result and the reboot.
			saveQueuePausedForYaPlayReboot = true;
			future.complete(success);
			saveQueueLock.notifyAll();
		}
		if (success) {
			v2Loger.message(v2Message.newMessage(
					"Текущая YaPlay-тень штатно обработана перед reboot: sessionUUID="
							+ sessionUUID));
		} else {
			v2Loger.message(v2Message.newAlarm(
					"Текущая YaPlay-тень завершена с failed_no_source перед reboot: sessionUUID="
							+ sessionUUID, null));
		}
	}

	/**
	 * Example: after requestDelayedYaPlayHostLaunch(true), a pass with no blocking states launches
	 * once with interactive=true and clears the request. A later blocking pass closes the gate
	 * again but starts nothing.
	 */
	private void updateSaveQueueHostGate(boolean allowsHost) {
		boolean launchDelayed = false;
		boolean interactiveLaunch = false;
		synchronized (saveQueueLock) {
			saveQueueAllowsHost = allowsHost;
			if (allowsHost && delayedYaPlayHostLaunch) {
				launchDelayed = true;
				interactiveLaunch = delayedYaPlayHostInteractiveLaunch;
				delayedYaPlayHostLaunch = false;
				delayedYaPlayHostInteractiveLaunch = false;
			}
		}
		// The request is consumed even when app.yaPlayService is null, so no launch happens later
		// either.
		if (!launchDelayed || app.yaPlayService == null) {
			return;
		}
		final boolean finalInteractiveLaunch = interactiveLaunch;
		Thread launchThread = new Thread(() ->
				app.yaPlayService.launchHostAfterSaveQueue(finalInteractiveLaunch),
				"DelayedYaPlayHostLaunch");
		launchThread.setDaemon(false);
		launchThread.start();
	}

	/**
	 * One pass. With a sync active it handles only that session's folder. Otherwise it walks every
	 * earlier session in name order and then runs retention when storage is ready. The sync and
	 * pause flags are checked again before each session, so a sync request waits for at most one
	 * session.
	 */
	private SaveQueuePassResult processSaveQueueOnce() {
		SaveQueuePassResult result = new SaveQueuePassResult();
		if (!ensureShadowRootExists(false)) {
			return result;
		}

		final String yaPlaySyncSessionUUID;
		synchronized (saveQueueLock) {
			yaPlaySyncSessionUUID = currentYaPlaySyncSessionUUID;
		}
		if (!yaPlaySyncSessionUUID.isEmpty()) {
			result.preRebootYaPlayPass = true;
			// Same folder name as run's dstPath: gamerInTime, an underscore, then the sync session
			// UUID.
			Path sessionDir = Paths.get(settings.dstPathDefault,
					settings.gamerInTime + "_" + yaPlaySyncSessionUUID);
			// A missing folder has nothing left to process, so the sync succeeds at once.
			if (!Files.isDirectory(sessionDir)) {
				result.sessionOutcome = SessionProcessOutcome.SUCCESS;
				return result;
			}
			SessionFolderInfo syncInfo =
					new SessionFolderInfo(sessionDir.getFileName().toString(),
							yaPlaySyncSessionUUID);
			processSessionQueue(sessionDir, syncInfo, result);
			return result;
		}

		File shadowRoot = new File(settings.dstPathDefault);
		// A null listing means the shadow root could not be read; the pass ends with no session
		// handled.
		File[] sessionDirs = shadowRoot.listFiles(File::isDirectory);
		if (sessionDirs == null) {
			v2Loger.message(v2Message.newAlarm(
					"не удалось получить доступ к теневой папке сейвов: " + shadowRoot.getPath(), null));
			return result;
		}

		// Folders are sorted by name, so the prefix before the UUID decides the order.
		Arrays.sort(sessionDirs);
		boolean foundPreviousSession = false;
		for (File sessionDir : sessionDirs) {
			SessionFolderInfo sessionInfo = parseSessionFolder(sessionDir);
			// The running session belongs to the monitoring thread; only earlier sessions are
			// queued.
			if (sessionInfo == null || Objects.equals(sessionInfo.sessionUUID, settings.sessionUUID)) {
				continue;
			}
			synchronized (saveQueueLock) {
				// Stops before the next session when a sync is requested or the queue is paused.
				if (!currentYaPlaySyncSessionUUID.isEmpty() || saveQueuePausedForYaPlayReboot) {
					break;
				}
				// These flags are set before the session is processed, so a sync waiter knows not
				// to count this time.
				normalSaveQueueOperationRunning = true;
				normalSaveQueueOperationSessionUUID = sessionInfo.sessionUUID;
				foundPreviousSession = true;
			}
			try {
				processSessionQueue(sessionDir.toPath(), sessionInfo, result);
			} finally {
				synchronized (saveQueueLock) {
					normalSaveQueueOperationRunning = false;
					normalSaveQueueOperationSessionUUID = "";
					// Restarts the waiter's full window after the long operation, which it did not
					// count.
					if (!currentYaPlaySyncSessionUUID.isEmpty()) {
						currentYaPlaySyncProgressDeadlineNanos =
								System.nanoTime() + TimeUnit.MILLISECONDS
										.toNanos(YAPLAY_CURRENT_SESSION_SYNC_TIMEOUT_MS);
					}
					saveQueueLock.notifyAll();
				}
			}
		}
		if (!foundPreviousSession && !saveQueueNoPreviousLogged) {
			v2Loger.message(v2Message.newMessage(
					"Нет папок с бэкапами предыдущих сессий в теневой папке " + shadowRoot.getPath()));
			saveQueueNoPreviousLogged = true;
		}
		if (foundPreviousSession) {
			saveQueueNoPreviousLogged = false;
		}

		// Retention needs storage to confirm each archive before any user folder is deleted.
		if (s3Ready && app.minioStorageService != null) {
			final boolean runRetention;
			synchronized (saveQueueLock) {
				runRetention = currentYaPlaySyncSessionUUID.isEmpty()
						&& !saveQueuePausedForYaPlayReboot;
				if (runRetention) {
					normalSaveQueueOperationRunning = true;
					normalSaveQueueOperationSessionUUID = "retention";
				}
			}
			if (runRetention) {
				try {
					deleteOldLocalBackupsAfterS3Sync();
				} finally {
					synchronized (saveQueueLock) {
						normalSaveQueueOperationRunning = false;
						normalSaveQueueOperationSessionUUID = "";
						if (!currentYaPlaySyncSessionUUID.isEmpty()) {
							currentYaPlaySyncProgressDeadlineNanos =
									System.nanoTime() + TimeUnit.MILLISECONDS
											.toNanos(YAPLAY_CURRENT_SESSION_SYNC_TIMEOUT_MS);
						}
						saveQueueLock.notifyAll();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when the queue is paused or the sync window is already spent; the caller then
	 * returns noProgress without running the step. For the sync session it freezes the window by
	 * saving the remaining time and setting the running flag. For any other session it changes
	 * nothing and returns true.
	 */
	private boolean beginCurrentYaPlayAtomicStep(String sessionUUID) {
		// Во время паузы перед reboot или после истечения периода ожидания
		// шаг не начинается: вызывающий путь получит false.
		synchronized (saveQueueLock) {
			if (saveQueuePausedForYaPlayReboot) {
				return false;
			}
			if (Objects.equals(currentYaPlaySyncSessionUUID, sessionUUID)) {
				currentYaPlayAtomicStepRemainingNanos = Math.max(0L,
						currentYaPlaySyncProgressDeadlineNanos - System.nanoTime());
				if (currentYaPlayAtomicStepRemainingNanos == 0L) {
					saveQueueLock.notifyAll();
					return false;
				}
				currentYaPlayAtomicStepRunning = true;
				saveQueueLock.notifyAll();
			}
			return true;
		}
	}

	/**
	 * Unfreezes the window that beginCurrentYaPlayAtomicStep froze, for the sync session only.
	 */
	private void endCurrentYaPlayAtomicStep(String sessionUUID,
			boolean successfulTransition) {
		synchronized (saveQueueLock) {
			if (Objects.equals(currentYaPlaySyncSessionUUID, sessionUUID)) {
				currentYaPlayAtomicStepRunning = false;
				// Успешный file-переход является подтверждением прогресса.
				// Безуспешный шаг продолжает период с точки прерывания.
				long nextWaitNanos = successfulTransition
						? TimeUnit.MILLISECONDS.toNanos(YAPLAY_CURRENT_SESSION_SYNC_TIMEOUT_MS)
						: currentYaPlayAtomicStepRemainingNanos;
				currentYaPlaySyncProgressDeadlineNanos =
						System.nanoTime() + nextWaitNanos;
				currentYaPlayAtomicStepRemainingNanos = 0L;
				saveQueueLock.notifyAll();
			}
		}
	}

	/**
	 * Called after each committed transition of the sync session, and restarts its full window.
	 */
	private void recordCurrentYaPlayProgress(String sessionUUID) {
		synchronized (saveQueueLock) {
			if (Objects.equals(currentYaPlaySyncSessionUUID, sessionUUID)) {
				currentYaPlaySyncProgressDeadlineNanos =
						System.nanoTime() + TimeUnit.MILLISECONDS
								.toNanos(YAPLAY_CURRENT_SESSION_SYNC_TIMEOUT_MS);
				saveQueueLock.notifyAll();
			}
		}
	}

	/**
	 * Runs every state of one session folder in gGuid order and sets passResult.sessionOutcome.
	 * TERMINAL_FAILURE wins if any state ended in failed_no_source. Otherwise it is RETRYABLE if
	 * any state is not fully cleaned up or a .zip.part is left, and SUCCESS if not. A folder with
	 * no states therefore succeeds.
	 */
	private void processSessionQueue(Path sessionDir, SessionFolderInfo sessionInfo,
			SaveQueuePassResult passResult) {
		// An unreadable folder is retried, not failed.
		if (sessionDir.toFile().listFiles() == null) {
			passResult.sessionOutcome = SessionProcessOutcome.RETRYABLE;
			v2Loger.message(v2Message.newAlarm(
					"не удалось получить содержимое папки сессии сейвов: " + sessionDir, null));
			return;
		}
		List<BackupState> states = loadAndCreateStates(sessionDir, sessionInfo, passResult);
		// compareToIgnoreCase keeps the order independent of gGuid case.
		states.sort((left, right) -> left.gGuid.compareToIgnoreCase(right.gGuid));
		boolean terminalFailure = false;
		boolean retryable = false;
		for (BackupState state : states) {
			synchronized (saveQueueLock) {
				// Two reasons to stop: a sync for another session became active, or this
				// pre-reboot pass lost its sync through timeout or pause. The remaining states
				// then count as retryable.
				boolean anotherSessionActivated = !currentYaPlaySyncSessionUUID.isEmpty()
						&& !Objects.equals(currentYaPlaySyncSessionUUID, sessionInfo.sessionUUID);
				boolean preRebootModeFinished = passResult.preRebootYaPlayPass
						&& !Objects.equals(currentYaPlaySyncSessionUUID, sessionInfo.sessionUUID);
				if (anotherSessionActivated || preRebootModeFinished || saveQueuePausedForYaPlayReboot) {
					retryable = true;
					break;
				}
			}
			StateProcessResult stateResult = processBackupState(sessionDir, sessionInfo, state);
			passResult.madeProgress = passResult.madeProgress || stateResult.madeProgress;
			passResult.waitForS3 = passResult.waitForS3 || stateResult.waitForS3;
			passResult.waitForWss = passResult.waitForWss || stateResult.waitForWss;
			passResult.blocksHost = passResult.blocksHost || blocksHost(stateResult.stateAfter);
			if (stateResult.timerProgress) {
				recordCurrentYaPlayProgress(sessionInfo.sessionUUID);
			}
			terminalFailure = terminalFailure || stateResult.terminalFailure;
			// A state that moved on but is not cleaned up yet, for example tmp_pending to done, is
			// retryable. Only processDoneState reports completion.
			retryable = retryable
					|| (!stateResult.completedSuccessfully && !stateResult.terminalFailure);
		}
		// Оставшийся .zip.part означает незавершенную архивацию:
		// сессия еще не обработана полностью.
		if (!listDirectPartZipFiles(sessionDir).isEmpty()) {
			retryable = true;
		}
		if (terminalFailure) {
			passResult.sessionOutcome = SessionProcessOutcome.TERMINAL_FAILURE;
		} else if (retryable) {
			passResult.sessionOutcome = SessionProcessOutcome.RETRYABLE;
		} else {
			passResult.sessionOutcome = SessionProcessOutcome.SUCCESS;
		}
	}

	/**
	 * Собирает state сессии: читает существующие state-файлы и создает
	 * недостающие для папок игр и legacy-ZIP без state.
	 */
	private List<BackupState> loadAndCreateStates(Path sessionDir, SessionFolderInfo sessionInfo,
			SaveQueuePassResult passResult) {
		List<BackupState> states = new ArrayList<>();
		// Normalized gGuids already covered: a game folder "ABC" and a file "abc.state.json" count
		// as the same game.
		Set<String> stateGuids = new HashSet<>();

		// Existing state files are read first, so they win over folders and ZIPs of the same game.
		for (Path stateFile : listDirectStateFiles(sessionDir)) {
			BackupState state = readState(stateFile, sessionInfo);
			if (state == null) {
				continue;
			}
			// Tags states of the running session with YaPlay site ids; states of earlier sessions
			// are untouched.
			applyCurrentYaPlayContext(state);
			states.add(state);
			stateGuids.add(normalizeGuid(state.gGuid));
		}

		// Для папки игры без state сначала пробуем восстановить state с BBB,
		// иначе создаем archive_pending.
		for (Path gameDir : listDirectGameDirs(sessionDir)) {
			// A game folder without a state gets the remote copy if there is one, else a new
			// archive_pending. The state is added even if writing it failed, and its next
			// transition writes it.
			String gGuid = gameDir.getFileName().toString();
			String normalizedGuid = normalizeGuid(gGuid);
			if (stateGuids.contains(normalizedGuid)) {
				continue;
			}
			BackupState state = restoreMissingStateFromBbb(sessionDir, sessionInfo, gGuid);
			if (state == null) {
				state = BackupState.newArchivePending(sessionDir, sessionInfo.sessionUUID, gGuid);
				applyCurrentYaPlayContext(state);
				if (writeState(state)) {
					passResult.madeProgress = true;
					recordCurrentYaPlayProgress(sessionInfo.sessionUUID);
					v2Loger.message(v2Message.newMessage(
							"Создан state archive_pending для legacy-папки сейвов: " + gameDir));
				}
			} else {
				passResult.madeProgress = true;
				recordCurrentYaPlayProgress(sessionInfo.sessionUUID);
			}
			applyCurrentYaPlayContext(state);
			states.add(state);
			stateGuids.add(normalizedGuid);
		}

		// Loose ZIPs without a state. A .zip.part never matches here because its name ends in
		// .part. Without a remote copy, a valid ZIP becomes tmp_pending with its fingerprint, and
		// an invalid one is committed straight to failed_no_source.
		for (Path zipFile : listDirectZipFiles(sessionDir)) {
			String gGuid = v2Utils.getBaseName(zipFile);
			String normalizedGuid = normalizeGuid(gGuid);
			if (stateGuids.contains(normalizedGuid)) {
				continue;
			}
			BackupState state = restoreMissingStateFromBbb(sessionDir, sessionInfo, gGuid);
			if (state == null) {
				state = BackupState.newTmpPending(sessionDir, sessionInfo.sessionUUID, gGuid);
				applyCurrentYaPlayContext(state);
				if (validateZipContainer(zipFile)) {
					ZipStats stats = computeZipStats(zipFile);
					state.zipSize = stats.size;
					state.zipCrc32c = stats.crc32c;
					if (writeState(state)) {
						passResult.madeProgress = true;
						recordCurrentYaPlayProgress(sessionInfo.sessionUUID);
						v2Loger.message(v2Message.newMessage(
								"Создан state tmp_pending для legacy-ZIP сейвов: " + zipFile));
					}
				} else {
					StateProcessResult failed = transitionFailedNoSource(state,
							"legacy ZIP невалиден, исходная папка отсутствует");
					if (failed.madeProgress) {
						passResult.madeProgress = true;
						recordCurrentYaPlayProgress(sessionInfo.sessionUUID);
					}
					v2Loger.message(v2Message.newAlarm(
							"legacy ZIP сейвов невалиден и исходной папки нет: " + zipFile, null));
				}
			} else {
				passResult.madeProgress = true;
				recordCurrentYaPlayProgress(sessionInfo.sessionUUID);
			}
			applyCurrentYaPlayContext(state);
			states.add(state);
			stateGuids.add(normalizedGuid);
		}
		return states;
	}

	/**
	 * Runs at most one transition per state per pass. Any exception is stored in lastError and
	 * written, and the state stays where it was for the next pass.
	 */
	private StateProcessResult processBackupState(Path sessionDir, SessionFolderInfo sessionInfo,
			BackupState state) {
		try {
			normalizeStateDefaults(sessionDir, sessionInfo, state);
			switch (state.state) {
				case STATE_COPYING:
					return processCopyingState(sessionDir, state);
				case STATE_ARCHIVE_PENDING:
					return processArchivePending(sessionDir, state);
				case STATE_TMP_PENDING:
					return processTmpPending(sessionDir, state);
				case STATE_POLICY_PENDING:
				case STATE_PERM_PENDING:
					return processLegacyPublisherState(sessionDir, state);
				case STATE_DONE:
					return processDoneState(sessionDir, sessionInfo, state);
				case STATE_FAILED_NO_SOURCE:
					// Terminal: this state never changes again and does not block the host.
					return StateProcessResult.terminalFailure(state, false);
				case STATE_UNSUPPORTED_VERSION:
					// The newer file is left untouched; it still blocks the host and keeps the
					// session retryable.
					return StateProcessResult.noProgress(state);
				default:
					state.lastError = "неизвестное состояние очереди: " + state.state;
					writeState(state);
					v2Loger.message(v2Message.newAlarm(
							"неизвестное состояние очереди сейвов: " + state.state + ", файл=" + state.statePath, null));
					return StateProcessResult.noProgress(state);
			}
		} catch (Exception e) {
			state.lastError = e.getMessage();
			writeState(state);
			v2Loger.message(v2Message.newAlarm(
					"ошибка обработки state очереди сейвов: " + state.statePath, e));
			return StateProcessResult.noProgress(state);
		}
	}

	/**
	 * Переводит copying в archive_pending, только если метаданные тени совпадают
	 * с подтвержденным snapshot; иначе state переходит в failed_no_source.
	 */
	private StateProcessResult processCopyingState(Path sessionDir, BackupState state) {
		// A copying state with no snapshot has no earlier confirmed copy to compare against.
		if (state.shadowSnapshot == null) {
			return transitionFailedNoSource(state,
					"копирование сейвов в тень не завершено; подтвержденный snapshot тени отсутствует");
		}
		// The shadow folder's metadata must equal the snapshot of the last confirmed copy, which
		// createCopyingState keeps. An interrupted copy that changed nothing is accepted, and any
		// partial change fails.
		v2SaveFolderService.SaveFolderSnapshot actual =
				v2SaveFolderService.calculateSnapshot(
						gameDir(sessionDir, state.gGuid), "metadata");
		if (!actual.error.isEmpty()) {
			return transitionFailedNoSource(state,
					"не удалось проверить метаданные незавершенной тени: " + actual.error);
		}
		if (!state.shadowSnapshot.equals(actual)) {
			return transitionFailedNoSource(state,
					"незавершенная тень отсутствует или ее метаданные отличаются от последнего подтвержденного бэкапа");
		}
		final String previousError = state.lastError;
		state.state = STATE_ARCHIVE_PENDING;
		state.lastError = "";
		// If the write fails, the in-memory state is put back so it matches the file still on
		// disk.
		if (!writeState(state)) {
			state.state = STATE_COPYING;
			state.lastError = previousError;
			return StateProcessResult.noProgress(state);
		}
		v2Loger.message(v2Message.newMessage(
				"Метаданные тени совпали с последним подтвержденным бэкапом; copying -> archive_pending: "
						+ state.statePath));
		return StateProcessResult.progress(state);
	}

	private StateProcessResult processArchivePending(Path sessionDir, BackupState state)
			throws IOException {
		Path gameDir = gameDir(sessionDir, state.gGuid);
		Path zipFile = zipFile(sessionDir, state.gGuid);
		Path partFile = partZipFile(sessionDir, state.gGuid);

		// Source folder present: the ZIP is rebuilt from it. The folder is deleted only after the
		// new state is committed, so a crash before the commit leaves the folder for the next
		// rebuild.
		if (Files.isDirectory(gameDir)) {
			// Old outputs are removed first, so a stale ZIP is never taken for this build.
			Files.deleteIfExists(partFile);
			Files.deleteIfExists(zipFile);
			boolean successfulTransition = false;
			if (!beginCurrentYaPlayAtomicStep(state.sessionUUID)) {
				return StateProcessResult.noProgress(state);
			}
			try {
				// The ZIP is written to .zip.part and moved with ATOMIC_MOVE, so a file with the
				// final name only ever holds a complete, checked archive. A crash leaves
				// .zip.part, which keeps the session retryable.
				createZipFromFolder(gameDir, partFile);
				if (!validateZipContainer(partFile)) {
					throw new IOException("созданный ZIP не прошел проверку контейнера: " + partFile);
				}
				Files.move(partFile, zipFile, StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
				ZipStats stats = computeZipStats(zipFile);
				state.state = STATE_TMP_PENDING;
				state.zipSize = stats.size;
				state.zipCrc32c = stats.crc32c;
				state.lastError = "";
				successfulTransition = writeState(state);
			} finally {
				endCurrentYaPlayAtomicStep(state.sessionUUID, successfulTransition);
			}
			if (!successfulTransition) {
				return StateProcessResult.noProgress(state);
			}
			// Исходная папка удаляется только после атомарного commit local ZIP.
			deleteDirectoryWithLog(gameDir, "папка сейвов удалена после подтвержденной архивации");
			return StateProcessResult.progress(state);
		}

		// Folder gone but ZIP present: the ZIP is checked and its fingerprint recorded.
		if (Files.isRegularFile(zipFile)) {
			boolean successfulTransition = false;
			if (!beginCurrentYaPlayAtomicStep(state.sessionUUID)) {
				return StateProcessResult.noProgress(state);
			}
			try {
				if (!validateZipContainer(zipFile)) {
					// A matching object may already exist in tmp, so a bad local ZIP is not yet a
					// failure. This return leaves successfulTransition false, yet
					// processSessionQueue still restarts the window because the result is
					// progress.
					if (hasZipFingerprint(state)) {
						return transitionToTmpVerification(state,
								"ZIP невалиден, проверяем сохраненный fingerprint в tmp");
					}
					return transitionFailedNoSource(state,
							"ZIP невалиден, исходная папка отсутствует");
				}
				ZipStats stats = computeZipStats(zipFile);
				state.state = STATE_TMP_PENDING;
				state.zipSize = stats.size;
				state.zipCrc32c = stats.crc32c;
				state.lastError = "";
				successfulTransition = writeState(state);
				return successfulTransition ? StateProcessResult.progress(state)
						: StateProcessResult.noProgress(state);
			} finally {
				endCurrentYaPlayAtomicStep(state.sessionUUID, successfulTransition);
			}
		}

		// Nothing local is left; only a stored fingerprint lets tmp_pending look for the remote
		// object.
		if (hasZipFingerprint(state)) {
			return transitionToTmpVerification(state,
					"локальный ZIP отсутствует, проверяем сохраненный fingerprint в tmp");
		}
		return transitionFailedNoSource(state,
				"нет ни папки сейвов, ни ZIP для продолжения архивации");
	}

	/**
	 * Confirms the ZIP in the tmp bucket and then moves the state to done. Broken local inputs
	 * send the state back to archive_pending when the source folder exists, and to
	 * failed_no_source when nothing can prove the archive.
	 */
	private StateProcessResult processTmpPending(Path sessionDir, BackupState state)
			throws IOException {
		Path gameDir = gameDir(sessionDir, state.gGuid);
		Path zipFile = zipFile(sessionDir, state.gGuid);
		boolean hasLocalZip = Files.isRegularFile(zipFile);
		boolean localZipValid = hasLocalZip && validateZipContainer(zipFile);
		boolean hasSource = Files.isDirectory(gameDir);

		// Поврежденный локальный ZIP при существующей исходной папке
		// пересоздается из нее.
		if (hasLocalZip && !localZipValid && hasSource) {
			return retryArchiveFromSource(state,
					"локальный ZIP поврежден, повторяем архивацию исходной папки");
		}

		// Отсутствующий fingerprint восстанавливаем только из валидного local ZIP.
		if (localZipValid && !hasZipFingerprint(state)) {
			fillZipStats(state, zipFile);
			if (!writeState(state)) {
				return StateProcessResult.noProgress(state);
			}
		}

		// With no fingerprint there is nothing to compare a tmp object with.
		if (!hasZipFingerprint(state)) {
			if (hasSource) {
				return retryArchiveFromSource(state,
						"fingerprint ZIP отсутствует, повторяем архивацию исходной папки");
			}
			return transitionFailedNoSource(state,
					"нет локального ZIP и валидного fingerprint tmp-объекта");
		}

		if (s3Ready && app.minioStorageService != null) {
			boolean successfulTransition = false;
			if (!beginCurrentYaPlayAtomicStep(state.sessionUUID)) {
				return StateProcessResult.noProgress(state);
			}
			try {
				// Compares the size and CRC32C of the tmp object for sessionUUID and gGuid with
				// the stored fingerprint. An object that already matches skips the upload, so
				// repeated passes do not upload twice.
				boolean matches = app.minioStorageService.zipObjectMatchesWithRetry(state.tmpBucket,
						state.sessionUUID, state.gGuid, state.zipSize, state.zipCrc32c);
				// Uploads come only from a valid local ZIP; a missing or invalid one can only be
				// confirmed, never sent.
				if (!matches && localZipValid) {
					// Перед загрузкой в S3 проверяем, разрешена ли она сервером.
					if (!settings.sendSavesToS3) {
						state.lastError = "отправка сейвов в S3 отключена сервером";
						writeState(state);
						v2Loger.message(v2Message.newMessage(
								"Очередь сейвов ждет разрешения S3-upload от сервера: " + zipFile));
						return StateProcessResult.noProgress(state);
					}
					if (state.isYaPlay && app.yaPlayService != null) {
						app.yaPlayService.sendSiteSaveUploading(state.sessionUUID,
								state.gGuid, state.siteSessionId, state.siteUserId);
					}
					app.minioStorageService.uploadZipWithRetry(state.tmpBucket,
							state.sessionUUID, state.gGuid, zipFile);
					// Checks again after the upload, so only a confirmed object moves the state
					// on.
					matches = app.minioStorageService.zipObjectMatchesWithRetry(
							state.tmpBucket, state.sessionUUID, state.gGuid,
							state.zipSize, state.zipCrc32c);
				}

				if (!matches) {
					// Без валидного локального ZIP архив пересоздается из исходной
					// папки, а без нее state переходит в failed_no_source.
					if (!localZipValid) {
						if (hasSource) {
							return retryArchiveFromSource(state,
									"tmp не совпал с fingerprint, повторяем архивацию исходной папки");
						}
						return transitionFailedNoSource(state, hasLocalZip
								? "локальный ZIP поврежден, а tmp не совпал с сохраненным fingerprint"
								: "локальный ZIP отсутствует, а tmp не совпал с сохраненным fingerprint");
					}
					// Локальный ZIP валиден, но tmp не подтвержден: повтор на следующем проходе.
					state.lastError = "tmp-объект не совпал с локальным ZIP по размеру или CRC32C";
					writeState(state);
					v2Loger.message(v2Message.newAlarm(
							"tmp-объект не подтвержден после upload: tmp/" + state.tmpObject, null));
					return StateProcessResult.noProgress(state);
				}
				if (hasLocalZip && !localZipValid) {
					// Исправный tmp подтвержден, поэтому битый локальный ZIP
					// можно безопасно удалить.
					try {
						Files.delete(zipFile);
					} catch (IOException e) {
						state.lastError = "подтвержденный tmp найден, но поврежденный локальный ZIP не удален";
						writeState(state);
						v2Loger.message(v2Message.newAlarm(state.lastError + ": " + zipFile, e));
						return StateProcessResult.noProgress(state);
					}
				}

				// A YaPlay state also needs the site to confirm "uploaded" over HTTP before done.
				// Any other result keeps tmp_pending for a retry on the next pass.
				if (state.isYaPlay) {
					if (app.yaPlayService == null) {
						// Without the service the state waits and nothing is sent.
						return StateProcessResult.waitWss(state);
					}
					final v2SiteSaveTransport.StatusSendResult status = app.yaPlayService.sendSaveQueueSiteSaveStatus(
							"uploaded", state.sessionUUID, state.gGuid,
							state.siteSessionId, state.siteUserId, "");
					if (status != v2SiteSaveTransport.StatusSendResult.HTTP_CONFIRMED) {
						state.lastError = "BBB еще не подтвердил status=uploaded по HTTP";
						writeState(state);
						return StateProcessResult.noProgress(state);
					}
				}

				state.lastError = "";
				state.state = STATE_DONE;
				successfulTransition = writeState(state);
				if (!successfulTransition) {
					return StateProcessResult.noProgress(state);
				}
				v2Loger.message(v2Message.newMessage(
						"ZIP сейвов подтвержден в tmp: tmp/" + state.tmpObject));
				return StateProcessResult.progress(state);
			} catch (Exception e) {
				state.lastError = e.getMessage();
				writeState(state);
				v2Loger.message(v2Message.newAlarm(
						"upload/check tmp не выполнен для " + zipFile, e));
				return StateProcessResult.noProgress(state);
			} finally {
				endCurrentYaPlayAtomicStep(state.sessionUUID, successfulTransition);
			}
		}

		// Storage not ready: the state waits without progress.
		return StateProcessResult.waitS3(state);
	}

	/**
	 * Переводит устаревшие состояния policy_pending/perm_pending обратно
	 * в очередь archive_pending/tmp_pending.
	 */
	private StateProcessResult processLegacyPublisherState(Path sessionDir, BackupState state)
			throws IOException {
		Path zipFile = zipFile(sessionDir, state.gGuid);
		if (Files.isRegularFile(zipFile)) {
			if (!validateZipContainer(zipFile)) {
				// Example: a corrupt ZIP with no folder but a stored fingerprint becomes
				// tmp_pending. A corrupt ZIP with the folder present becomes archive_pending.
				String recoveryState = recoveryStateWithoutValidZip(
						Files.isDirectory(gameDir(sessionDir, state.gGuid)),
						hasZipFingerprint(state));
				if (Objects.equals(recoveryState, STATE_FAILED_NO_SOURCE)) {
					return transitionFailedNoSource(state,
							"legacy state содержит поврежденный ZIP без исходной папки");
				}
				state.state = recoveryState;
			} else {
				// A valid ZIP gives its fingerprint only when the state had none, so an existing
				// fingerprint is kept as it was.
				if (!hasZipFingerprint(state)) {
					fillZipStats(state, zipFile);
				}
				state.state = STATE_TMP_PENDING;
			}
		} else {
			String recoveryState = recoveryStateWithoutValidZip(
					Files.isDirectory(gameDir(sessionDir, state.gGuid)),
					hasZipFingerprint(state));
			if (Objects.equals(recoveryState, STATE_FAILED_NO_SOURCE)) {
				return transitionFailedNoSource(state,
						"legacy state нельзя продолжить: нет ZIP, fingerprint tmp и исходной папки");
			}
			state.state = recoveryState;
		}
		// lastError marks the conversion; the next archive or tmp transition clears it.
		state.lastError = "legacy publisher-state переведен в серверную очередь";
		return writeState(state) ? StateProcessResult.progress(state)
				: StateProcessResult.noProgress(state);
	}

	private StateProcessResult processDoneState(Path sessionDir, SessionFolderInfo sessionInfo,
			BackupState state) {
		// Done states written before version 3 first report a final status to the site. writeState
		// then stamps version 4, so the next pass takes the regular done branch.
		if (state.isYaPlay && state.version < 3) {
			final String terminalStatus;
			// publish_user maps to "ready" and archive_only to "archive_only". Any other policy
			// leaves the state unchanged on disk, with an alarm on every pass.
			if (Objects.equals(state.publishPolicy, "publish_user")) {
				terminalStatus = "ready";
			} else if (Objects.equals(state.publishPolicy, "archive_only")) {
				terminalStatus = "archive_only";
			} else {
				state.lastError = "legacy done содержит неизвестную publishPolicy: "
						+ state.publishPolicy;
				v2Loger.message(v2Message.newAlarm(
						state.lastError + ", файл=" + state.statePath, null));
				return StateProcessResult.noProgress(state);
			}
			if (app.yaPlayService == null) {
				return StateProcessResult.waitWss(state);
			}
			// The stored lastError goes out with the status before it is cleared.
			v2SiteSaveTransport.StatusSendResult result = app.yaPlayService.sendSaveQueueSiteSaveStatus(
					terminalStatus, state.sessionUUID, state.gGuid,
					state.siteSessionId, state.siteUserId, state.lastError);
			if (result != v2SiteSaveTransport.StatusSendResult.HTTP_CONFIRMED) {
				return StateProcessResult.noProgress(state);
			}
			state.lastError = "";
			return writeState(state) ? StateProcessResult.progress(state)
					: StateProcessResult.noProgress(state);
		}

		// Cleanup order: shadow game folder, user copy of the ZIP, shadow ZIP, state file, then
		// the session folder if it is empty. A failed step returns early, and the next pass
		// resumes from it.
		boolean progress = false;
		Path gameDir = gameDir(sessionDir, state.gGuid);
		if (Files.isDirectory(gameDir)) {
			if (!deleteDirectoryWithLog(gameDir,
					"папка сейвов удалена при cleanup done")) {
				return StateProcessResult.noProgress(state);
			}
			progress = true;
			recordCurrentYaPlayProgress(state.sessionUUID);
		}

		Path zipFile = zipFile(sessionDir, state.gGuid);
		if (Files.isRegularFile(zipFile)) {
			boolean externalRequired = isExternalUserStorageRequired();
			File userSavesRoot = getExternalUserSavesRootIfAvailable();
			// The window is frozen only when a copy can really run; without a usable user folder
			// the copy call returns at once.
			boolean protectExternalCopy = externalRequired && userSavesRoot != null;
			boolean externalCopySuccessful = false;
			if (protectExternalCopy && !beginCurrentYaPlayAtomicStep(state.sessionUUID)) {
				return progress ? StateProcessResult.workerProgressOnly(state)
						: StateProcessResult.noProgress(state);
			}
			try {
				externalCopySuccessful =
						copyArchiveToUserStorageIfNeeded(sessionInfo.folderName, zipFile.toFile(),
								userSavesRoot, externalRequired);
			} finally {
				if (protectExternalCopy) {
					endCurrentYaPlayAtomicStep(state.sessionUUID, externalCopySuccessful);
				}
			}
			// The shadow ZIP is never deleted before the user copy succeeds.
			if (!externalCopySuccessful) {
				v2Loger.message(v2Message.newMessage(
						"State done оставлен до успешной пользовательской копии: " + state.statePath));
				return progress ? StateProcessResult.workerProgressOnly(state)
						: StateProcessResult.noProgress(state);
			}
			// When the user folder is the shadow itself, the ZIP and its done state stay as the
			// user's backup, and the state counts as complete.
			if (shouldKeepShadowAsUserStorage()) {
				return StateProcessResult.completed(state, progress);
			}
			if (!deleteShadowZip(zipFile.toFile())) {
				return StateProcessResult.retryable(state, progress);
			}
			progress = true;
			recordCurrentYaPlayProgress(state.sessionUUID);
		}
		// The state is deleted last, so a crash before this leaves done, and only the remaining
		// cleanup is repeated.
		try {
			Files.deleteIfExists(state.statePath);
			progress = true;
			recordCurrentYaPlayProgress(state.sessionUUID);
		} catch (IOException e) {
			v2Loger.message(v2Message.newError(
					"не удалось удалить state done: " + state.statePath, e));
			return StateProcessResult.retryable(state, progress);
		}
		// The session folder goes only when nothing else is left in it; a listing failure keeps
		// it.
		deleteDirectoryIfEmpty(sessionDir.toFile());
		return StateProcessResult.completed(state, progress);
	}

	/**
	 * Commits failed_no_source and returns a terminal result. If the write fails, the four fields
	 * writeState may have changed (state, lastError, version, updatedAt) are restored, so memory
	 * matches the file.
	 */
	private StateProcessResult transitionFailedNoSource(BackupState state, String message) {
		final String previousState = state.state;
		final String previousError = state.lastError;
		final int previousVersion = state.version;
		final long previousUpdatedAt = state.updatedAt;
		state.state = STATE_FAILED_NO_SOURCE;
		state.lastError = message;
		boolean saved = writeState(state);
		if (!saved) {
			state.state = previousState;
			state.lastError = previousError;
			state.version = previousVersion;
			state.updatedAt = previousUpdatedAt;
			return StateProcessResult.noProgress(state);
		}
		// The site status is best effort. A runtime failure is only logged, since the terminal
		// state is already on disk.
		if (state.isYaPlay && app.yaPlayService != null) {
			try {
				app.yaPlayService.sendSaveQueueSiteSaveStatus("failed", state.sessionUUID,
						state.gGuid, state.siteSessionId, state.siteUserId, message);
			} catch (RuntimeException e) {
				v2Loger.message(v2Message.newAlarm(
						"Не удалось отправить best-effort status=failed", e));
			}
		}
		v2Loger.message(v2Message.newAlarm(
				"Очередь сейвов перешла в failed_no_source: " + state.statePath + ", причина: "
						+ message, null));
		return StateProcessResult.terminalFailure(state, true);
	}

	/**
	 * Переводит state в tmp_pending для проверки сохраненного fingerprint в tmp.
	 */
	private StateProcessResult transitionToTmpVerification(BackupState state, String message) {
		state.state = STATE_TMP_PENDING;
		state.lastError = message;
		return writeState(state) ? StateProcessResult.progress(state)
				: StateProcessResult.noProgress(state);
	}

	/**
	 * Выбирает продолжение без валидного ZIP: архивация из исходной папки,
	 * проверка tmp по fingerprint или failed_no_source.
	 */
	static String recoveryStateWithoutValidZip(boolean hasSource, boolean hasFingerprint) {
		// The source folder wins over the fingerprint. (true, true) gives archive_pending, (false,
		// true) gives tmp_pending and (false, false) gives failed_no_source.
		if (hasSource) {
			return STATE_ARCHIVE_PENDING;
		}
		if (hasFingerprint) {
			return STATE_TMP_PENDING;
		}
		return STATE_FAILED_NO_SOURCE;
	}

	/**
	 * Возвращает state к архивации из исходной папки сейвов.
	 */
	private StateProcessResult retryArchiveFromSource(BackupState state, String message) {
		state.state = STATE_ARCHIVE_PENDING;
		state.lastError = message;
		return writeState(state) ? StateProcessResult.progress(state)
				: StateProcessResult.noProgress(state);
	}

	private boolean blocksHost(BackupState state) {
		// null does not block. Every other state except done and failed_no_source keeps the host
		// gate closed, including unsupported_version and a tmp_pending that waits for storage.
		return state != null
				&& !Objects.equals(state.state, STATE_DONE)
				&& !Objects.equals(state.state, STATE_FAILED_NO_SOURCE);
	}

	private boolean ensureShadowRootExists(boolean alarmIfNot) {
		File shadowRoot = new File(settings.dstPathDefault);
		try {
			// forceMkdir also succeeds when the folder already exists, so each call doubles as an
			// existence check.
			FileUtils.forceMkdir(shadowRoot);
			return true;
		} catch (IOException e) {
			if (alarmIfNot) {
				v2Loger.message(v2Message.newAlarm(
						"не удалось создать теневую папку сейвов: " + shadowRoot.getPath(), e));
			}
			return false;
		}
	}

	private void normalizeStateDefaults(Path sessionDir, SessionFolderInfo sessionInfo,
			BackupState state) {
		// Fills blank identity fields and default bucket and object names. Example: session "u"
		// and gGuid "g" give tmpObject "u/g.zip", and bucket names that are not blank are trimmed.
		if (state.sessionUUID == null || state.sessionUUID.trim().isEmpty()) {
			state.sessionUUID = sessionInfo.sessionUUID;
		}
		if (state.gGuid == null || state.gGuid.trim().isEmpty()) {
			state.gGuid = stateGuidFromStatePath(state.statePath);
		}
		state.tmpBucket = defaultIfBlank(state.tmpBucket, "tmp");
		state.permBucket = defaultIfBlank(state.permBucket, "perm");
		state.tmpObject = defaultIfBlank(state.tmpObject, state.sessionUUID + "/" + state.gGuid + ".zip");
		if (state.statePath == null) {
			state.statePath = stateFile(sessionDir, state.gGuid);
		}
	}

	/**
	 * Only direct children are listed. A .state.json.tmp left by a failed write ends in .tmp and
	 * is skipped.
	 */
	private List<Path> listDirectStateFiles(Path sessionDir) {
		try (Stream<Path> stream = Files.list(sessionDir)) {
			return stream
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".state.json"))
					.sorted()
					.toList();
		} catch (IOException e) {
			v2Loger.message(v2Message.newAlarm(
					"не удалось получить список state-файлов сейвов: " + sessionDir, e));
			return Collections.emptyList();
		}
	}

	/**
	 * Every subfolder is taken as a game folder, whatever its name.
	 */
	private List<Path> listDirectGameDirs(Path sessionDir) {
		try (Stream<Path> stream = Files.list(sessionDir)) {
			return stream
					.filter(Files::isDirectory)
					.sorted()
					.toList();
		} catch (IOException e) {
			v2Loger.message(v2Message.newAlarm(
					"не удалось получить список папок игр в сессии: " + sessionDir, e));
			return Collections.emptyList();
		}
	}

	/**
	 * The suffix check ignores case, and .zip.part files are left out because they end in .part.
	 */
	private List<Path> listDirectZipFiles(Path sessionDir) {
		try (Stream<Path> stream = Files.list(sessionDir)) {
			return stream
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
					.sorted()
					.toList();
		} catch (IOException e) {
			v2Loger.message(v2Message.newAlarm(
					"не удалось получить доступ к архивам сейвов в папке: " + sessionDir, e));
			return Collections.emptyList();
		}
	}

	/**
	 * Never returns null. A good file is parsed, and a newer version gives an unsupported
	 * placeholder. Any other failure tries the remote copy and then falls back to an in-memory
	 * archive_pending for the same file, which a later transition overwrites.
	 */
	private BackupState readState(Path stateFile, SessionFolderInfo sessionInfo) {
		String expectedGuid = stateGuidFromStatePath(stateFile);
		try {
			// A UTF-8 byte-order mark is removed so the JSON parser does not reject the text.
			String jsonText = Files.readString(stateFile, StandardCharsets.UTF_8).replace("\uFEFF", "");
			BackupState state = parseState(jsonText, stateFile, sessionInfo);
			rememberStateUpdatedAt(state);
			normalizeStateDefaults(stateFile.getParent(), sessionInfo, state);
			return state;
		} catch (UnsupportedStateVersionException e) {
			return unsupportedState(stateFile, sessionInfo, expectedGuid, e);
		} catch (Exception e) {
			v2Loger.message(v2Message.newError(
					"не удалось прочитать state очереди сейвов: " + stateFile, e));
			String localFailure = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			try {
				BackupState restored = restoreStateFromBbb(stateFile, sessionInfo, expectedGuid);
				v2Loger.message(v2Message.newMessage(
						"Поврежденный state восстановлен с BBB: " + stateFile));
				return restored;
			} catch (UnsupportedStateVersionException e2) {
				return unsupportedState(stateFile, sessionInfo, expectedGuid, e2);
			} catch (Exception e2) {
				String recoveryFailure = e2.getMessage() == null ? e2.getClass().getSimpleName() : e2.getMessage();
				v2Loger.message(v2Message.newAlarm(
						"Поврежденный state не восстановлен с BBB; применяется прежнее локальное восстановление: "
								+ stateFile + ", локальная ошибка: " + localFailure + ", серверная ошибка: "
								+ recoveryFailure, null));
				BackupState state = BackupState.newArchivePending(
						stateFile.getParent(), sessionInfo.sessionUUID, expectedGuid);
				state.statePath = stateFile;
				return state;
			}
		}
	}

	/**
	 * A missing folder is normal here: processDoneState may have just deleted an empty session
	 * folder.
	 */
	private List<Path> listDirectPartZipFiles(Path sessionDir) {
		try (Stream<Path> stream = Files.list(sessionDir)) {
			return stream
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)
							.endsWith(".zip.part"))
					.sorted()
					.toList();
		} catch (NoSuchFileException e) {
			return Collections.emptyList();
		} catch (IOException e) {
			v2Loger.message(v2Message.newAlarm(
					"не удалось получить доступ к незавершенным архивам сейвов в папке: " + sessionDir, e));
			return Collections.emptyList();
		}
	}

	/**
	 * Восстанавливает state из серверной копии на BBB и атомарно записывает его
	 * локально. Если копии нет или она невалидна, бросает исключение.
	 */
	private BackupState restoreStateFromBbb(Path stateFile, SessionFolderInfo sessionInfo,
			String expectedGuid) throws Exception {
		// Fetches the remote copy through siteSaveTransport. It is stored locally only after it
		// parses and matches this session and file.
		v2SiteSaveTransport.StateGetResult remote =
				siteSaveTransport.getState(sessionInfo.sessionUUID, expectedGuid);
		// 404 is checked before the error text, so a missing copy gets its own message.
		if (remote.code == 404) {
			throw new IllegalStateException("серверная копия state не найдена (HTTP 404)");
		}
		if (!remote.error.isEmpty()) {
			throw new IllegalStateException(
					"запрос серверной копии state не выполнен: " + remote.error);
		}
		if (remote.code != 200) {
			throw new IllegalStateException("BBB вернул HTTP " + remote.code + " при запросе state");
		}
		BackupState restored = parseState(remote.body.replace("\uFEFF", ""), stateFile, sessionInfo);
		validateRestoredState(restored, sessionInfo.sessionUUID, expectedGuid);
		rememberStateUpdatedAt(restored);
		normalizeStateDefaults(stateFile.getParent(), sessionInfo, restored);
		// Written without a backup, because the content came from the remote copy, and without a
		// version upgrade, so a legacy done stays on the legacy path.
		if (!writeState(restored, false, false)) {
			throw new IllegalStateException(
					"серверная копия валидна, но ее не удалось атомарно записать локально");
		}
		return restored;
	}

	/**
	 * Пробует восстановить отсутствующий state с BBB; при неудаче возвращает
	 * null, и вызывающий код применяет legacy-fallback.
	 */
	private BackupState restoreMissingStateFromBbb(Path sessionDir, SessionFolderInfo sessionInfo,
			String gGuid) {
		Path stateFile = stateFile(sessionDir, gGuid);
		try {
			BackupState restored = restoreStateFromBbb(stateFile, sessionInfo, gGuid);
			v2Loger.message(v2Message.newMessage(
					"Отсутствующий state восстановлен с BBB: " + stateFile));
			return restored;
		} catch (UnsupportedStateVersionException e) {
			return unsupportedState(stateFile, sessionInfo, gGuid, e);
		} catch (Exception e) {
			String error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			v2Loger.message(v2Message.newMessage(
					"Отсутствующий state не восстановлен с BBB; применяется legacy-fallback: "
							+ stateFile + ", причина: " + error));
			return null;
		}
	}

	/**
	 * Builds the placeholder: the version from the exception and the state unsupported_version. It
	 * is never written, so the newer file stays as it was.
	 */
	private BackupState unsupportedState(Path stateFile, SessionFolderInfo sessionInfo,
			String gGuid, UnsupportedStateVersionException e) {
		v2Loger.message(v2Message.newAlarm(
				"State будущей версии оставлен без изменений: " + stateFile
						+ ", причина: " + e.getMessage(), null));
		BackupState state = BackupState.newArchivePending(
				stateFile.getParent(), sessionInfo.sessionUUID, gGuid);
		state.version = e.version;
		state.state = STATE_UNSUPPORTED_VERSION;
		state.statePath = stateFile;
		state.lastError = e.getMessage();
		return state;
	}

	private BackupState parseState(String jsonText, Path stateFile,
			SessionFolderInfo sessionInfo) throws Exception {
		Object parsed = new JSONParser().parse(jsonText);
		if (!(parsed instanceof JSONObject)) {
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN);
		}
		BackupState state = BackupState.fromJson((JSONObject) parsed);
		// Example: version 0 or 5 throws UnsupportedStateVersionException; fromJson reads a
		// missing version as 1.
		if (state.version < 1 || state.version > CURRENT_STATE_VERSION) {
			throw new UnsupportedStateVersionException(state.version);
		}
		if (state.version >= 2) {
			// From version 2 on, updatedAt must be a JSON integer of exactly 13 digits. A string,
			// a fraction or a 10-digit value is rejected, and readState then treats the file as
			// damaged.
			Object updatedAt = ((JSONObject) parsed).get("updatedAt");
			if (!(updatedAt instanceof Long)
					|| ((Long) updatedAt < 1000000000000L)
					|| ((Long) updatedAt > 9999999999999L)) {
				throw new IllegalArgumentException(
						"updatedAt в state v2-v" + CURRENT_STATE_VERSION
								+ " должен быть Unix time в миллисекундах");
			}
			state.updatedAt = (Long) updatedAt;
		}
		state.statePath = stateFile;
		if (state.sessionUUID.isEmpty()) {
			state.sessionUUID = sessionInfo.sessionUUID;
		}
		if (state.gGuid.isEmpty()) {
			state.gGuid = stateGuidFromStatePath(stateFile);
		}
		return state;
	}

	/**
	 * Для state v2-v4 запоминает updatedAt, чтобы следующие отметки времени
	 * не оказались меньше уже записанной.
	 */
	private void rememberStateUpdatedAt(BackupState state) {
		// Version 1 has no checked updatedAt, so nothing is remembered for it.
		if (state.version < 2 || state.version > CURRENT_STATE_VERSION) {
			return;
		}
		v2MonotonicTimestamp.remember(state.updatedAt);
	}

	/**
	 * Проверяет, что state относится к ожидаемой сессии и игре
	 * и содержит известное состояние очереди.
	 */
	private void validateRestoredState(BackupState state, String expectedSessionUUID,
			String expectedGuid) {
		try {
			// UUID.fromString enforces the UUID form before the equality test.
			UUID.fromString(state.sessionUUID);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("sessionUUID в state имеет неверный формат", e);
		}
		if (!Objects.equals(state.sessionUUID, expectedSessionUUID)) {
			throw new IllegalArgumentException(
					"sessionUUID в state не соответствует папке");
		}
		// gGuid must be 16 hex digits of either case, the same rule as DirInfo.currentGGuid.
		if (!state.gGuid.matches("(?i)^[0-9a-f]{16}$")) {
			throw new IllegalArgumentException("gGuid в state имеет неверный формат");
		}
		if (!state.gGuid.equalsIgnoreCase(expectedGuid)) {
			throw new IllegalArgumentException(
					"gGuid в state не соответствует имени файла");
		}
		// unsupported_version is missing from this set, so a placeholder never passes.
		if (!Set.of(STATE_COPYING, STATE_ARCHIVE_PENDING, STATE_TMP_PENDING,
				STATE_POLICY_PENDING, STATE_PERM_PENDING, STATE_DONE,
				STATE_FAILED_NO_SOURCE).contains(state.state)) {
			throw new IllegalArgumentException(
					"неизвестное состояние очереди: " + state.state);
		}
	}

	/**
	 * Default write: stamps the current version and starts a backup upload.
	 */
	private boolean writeState(BackupState state) {
		return writeState(state, true, true);
	}

	/**
	 * Requires statePath to be set. It writes the JSON to "<state>.tmp" and renames it over the
	 * state with ATOMIC_MOVE, so a reader sees the old or the new file, never a partial one. The
	 * backup upload is started afterwards, and its failure does not fail the write.
	 */
	private boolean writeState(BackupState state, boolean sendBackup, boolean upgradeVersion) {
		if (upgradeVersion) {
			state.version = CURRENT_STATE_VERSION;
		}
		state.updatedAt = v2MonotonicTimestamp.next();
		normalizeStateDefaults(state.statePath.getParent(),
				new SessionFolderInfo(state.statePath.getParent().getFileName().toString(), state.sessionUUID), state);
		// The temporary name ends in .tmp, which the state listing skips.
		Path tmpPath = Paths.get(state.statePath.toString() + ".tmp");
		try {
			byte[] data = state.toJson().toJSONString().getBytes(StandardCharsets.UTF_8);
			Files.write(tmpPath, data, StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			Files.move(tmpPath, state.statePath, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			if (sendBackup) {
				try {
					siteSaveTransport.putStateAsync(new String(data, StandardCharsets.UTF_8));
				} catch (RuntimeException e) {
					v2Loger.message(v2Message.newAlarm(
							"Не удалось запустить отправку резервной копии state на BBB", e));
				}
			}
			return true;
		} catch (IOException e) {
			v2Loger.message(v2Message.newAlarm(
					"не удалось атомарно записать state очереди сейвов: "
							+ state.statePath, e));
			try {
				Files.deleteIfExists(tmpPath);
			} catch (IOException exception) {
				// Обычный загрузчик state читает только финальное имя файла.
			}
			return false;
		}
	}

	/**
	 * Фиксирует state copying для игры перед копированием ее сейвов в тень.
	 */
	private BackupState createCopyingState(Path sessionDir, String gGuid) {
		// The session folder may not exist yet for the first changed game.
		try {
			Files.createDirectories(sessionDir);
		} catch (IOException e) {
			v2Loger.message(v2Message.newAlarm(
					"Не удалось создать папку сессии перед фиксацией state copying: "
							+ sessionDir, e));
			return null;
		}
		Path existingState = stateFile(sessionDir, gGuid);
		// An existing state is reused, so its shadowSnapshot, the last confirmed copy, survives
		// for processCopyingState.
		BackupState state = Files.exists(existingState)
				? readState(existingState,
						new SessionFolderInfo(sessionDir.getFileName().toString(), settings.sessionUUID))
				: BackupState.newArchivePending(sessionDir, settings.sessionUUID, gGuid);
		try {
			// Also stops the copy for a placeholder with unsupported_version, or when
			// settings.sessionUUID is not a UUID.
			validateRestoredState(state, settings.sessionUUID, gGuid);
		} catch (IllegalArgumentException e) {
			v2Loger.message(v2Message.newAlarm(
					"Копирование не запущено: существующий state нельзя использовать: "
							+ existingState, e));
			return null;
		}
		state.state = STATE_COPYING;
		// The ZIP fingerprint is cleared because the archive will be rebuilt from the new copy.
		state.zipSize = 0L;
		state.zipCrc32c = "";
		state.lastError = "";
		applyCurrentYaPlayContext(state);
		return writeState(state) ? state : null;
	}

	/**
	 * Фиксирует snapshot метаданных скопированной тени и переводит state
	 * в archive_pending.
	 */
	private boolean completeCopyingState(BackupState state) {
		v2SaveFolderService.SaveFolderSnapshot snapshot =
				v2SaveFolderService.calculateSnapshot(
						gameDir(state.statePath.getParent(), state.gGuid), "metadata");
		// A missing or unreadable shadow folder leaves the state in copying.
		if (!snapshot.exists || !snapshot.error.isEmpty()) {
			v2Loger.message(v2Message.newAlarm(
					"Не удалось подтвердить метаданные скопированной тени: " + state.statePath
							+ ", причина: " + (snapshot.error.isEmpty()
							? "папка отсутствует" : snapshot.error), null));
			return false;
		}
		v2SaveFolderService.SaveFolderSnapshot previousSnapshot = state.shadowSnapshot;
		String previousError = state.lastError;
		state.shadowSnapshot = snapshot;
		state.state = STATE_ARCHIVE_PENDING;
		state.zipSize = 0L;
		state.zipCrc32c = "";
		state.lastError = "";
		boolean saved = writeState(state);
		if (saved) {
			// Будим worker очереди, чтобы он сразу обработал archive_pending.
			synchronized (saveQueueLock) {
				saveQueueLock.notifyAll();
			}
		} else {
			// The in-memory state is rolled back so it matches the copying file still on disk.
			state.state = STATE_COPYING;
			state.shadowSnapshot = previousSnapshot;
			state.lastError = previousError;
		}
		return saved;
	}

	/**
	 * Only states of the running session can be tagged. isYaPlay is never reset here, and a state
	 * with no active context keeps what it had.
	 */
	private void applyCurrentYaPlayContext(BackupState state) {
		if (!Objects.equals(trim(state.sessionUUID), trim(settings.sessionUUID))
				|| app.yaPlayService == null) {
			return;
		}
		v2YaPlayService.SaveQueueContext context =
				app.yaPlayService.activeSaveQueueContext(state.gGuid);
		if (context == null) {
			return;
		}
		state.isYaPlay = true;
		state.siteSessionId = context.siteSessionId;
		state.siteUserId = context.siteUserId;
	}

	/**
	 * Folder entries end with "/", and the root folder gets no entry. Names are relative to
	 * sourceDir with forward slashes, and each entry keeps its file's modified time. Example:
	 * sourceDir\a\b.sav gives the entries "a/" and "a/b.sav".
	 */
	private void createZipFromFolder(Path sourceDir, Path targetZip) throws IOException {
		Files.createDirectories(targetZip.getParent());
		try (OutputStream fileOut = Files.newOutputStream(targetZip, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING);
			 ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fileOut))) {
			Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
						throws IOException {
					if (!dir.equals(sourceDir)) {
						String entryName = zipEntryName(sourceDir, dir) + "/";
						ZipEntry entry = new ZipEntry(entryName);
						entry.setLastModifiedTime(attrs.lastModifiedTime());
						zipOut.putNextEntry(entry);
						zipOut.closeEntry();
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					ZipEntry entry = new ZipEntry(zipEntryName(sourceDir, file));
					entry.setLastModifiedTime(attrs.lastModifiedTime());
					zipOut.putNextEntry(entry);
					try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
						in.transferTo(zipOut);
					}
					zipOut.closeEntry();
					return FileVisitResult.CONTINUE;
				}
			});
		}
	}

	private String zipEntryName(Path sourceDir, Path path) {
		return sourceDir.relativize(path).toString().replace('\\', '/');
	}

	/**
	 * Opens the archive and reads each file entry to its end, so a truncated or undecodable
	 * archive fails here. Any exception, including a missing file, gives false with an alarm.
	 */
	private boolean validateZipContainer(Path zipFile) {
		try (ZipFile zip = new ZipFile(zipFile.toFile())) {
			byte[] buffer = new byte[65536];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				try (InputStream in = zip.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
						// Каждая запись читается до конца, чтобы выявить повреждения.
					}
				}
			}
			return true;
		} catch (Exception e) {
			v2Loger.message(v2Message.newAlarm(
					"ZIP сейвов не прошел проверку контейнера: " + zipFile, e));
			return false;
		}
	}

	private void fillZipStats(BackupState state, Path zipFile) {
		ZipStats stats = computeZipStats(zipFile);
		state.zipSize = stats.size;
		state.zipCrc32c = stats.crc32c;
	}

	/**
	 * A zero size or blank CRC means there is no usable fingerprint, so an empty file can never
	 * carry one.
	 */
	private boolean hasZipFingerprint(BackupState state) {
		return state.zipSize > 0L
				&& state.zipCrc32c != null
				&& !state.zipCrc32c.trim().isEmpty();
	}

	/**
	 * Example: a CRC value of 0x0A1B2C3D is stored as "A1B2C3D", since Long.toHexString drops
	 * leading zeros and the text is then upper-cased. The same string is what
	 * zipObjectMatchesWithRetry receives.
	 */
	private ZipStats computeZipStats(Path zipFile) {
		try {
			long size = Files.size(zipFile);
			CRC32C crc = new CRC32C();
			try (InputStream in = Files.newInputStream(zipFile)) {
				byte[] buffer = new byte[65536];
				int len;
				while ((len = in.read(buffer)) != -1) {
					crc.update(buffer, 0, len);
				}
			}
			return new ZipStats(size, Long.toHexString(crc.getValue()).toUpperCase(Locale.ROOT));
		} catch (IOException e) {
			throw new IllegalStateException("не удалось посчитать размер/CRC32C ZIP: " + zipFile, e);
		}
	}

	/**
	 * Zips every subfolder of a session in the user folder with the same .part-then-rename commit.
	 * A failure on one folder is logged, and the others still run.
	 */
	private void zipSessionSaves(File sessionDir) {
		File[] gamesDst = sessionDir.listFiles(File::isDirectory);
		if (gamesDst == null) {
			return;
		}

		for (File gameDst : gamesDst) {
			Path gamePath = gameDst.toPath();
			Path zipPath = Paths.get(gameDst.getPath() + ".zip");
			Path partPath = Paths.get(gameDst.getPath() + ".zip.part");
			try {
				Files.deleteIfExists(partPath);
				Files.deleteIfExists(zipPath);
				createZipFromFolder(gamePath, partPath);
				if (!validateZipContainer(partPath)) {
					throw new IOException("созданный ZIP не прошел проверку контейнера: " + partPath);
				}
				Files.move(partPath, zipPath, StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
				deleteDirectoryWithLog(gamePath, "папка сейвов удалена после cleanup-архивации");
			} catch (Exception e) {
				v2Loger.message(v2Message.newError(
						"не удалось архивировать папку бэкапа сейвов " + gamePath, e));
			}
		}
	}

	/**
	 * Returns null with an alarm when a copy is required but dstPath is blank or not readable and
	 * writable; the done state then waits.
	 */
	private File getExternalUserSavesRootIfAvailable() {
		if (!isExternalUserStorageRequired()) {
			return null;
		}
		if (settings.dstPath == null || settings.dstPath.trim().isEmpty()) {
			v2Loger.message(v2Message.newAlarm(
					"Пользовательская папка сейвов не задана, архивы останутся в тени до корректной настройки", null));
			return null;
		}
		File userSavesRoot = new File(settings.dstPath);
		if (!isUsableDirectory(userSavesRoot)) {
			v2Loger.message(v2Message.newAlarm(
					"Пользовательская папка сейвов недоступна, архивы останутся в тени до восстановления доступа: "
							+ userSavesRoot.getPath(), null));
			return null;
		}
		return userSavesRoot;
	}

	/**
	 * Внешнее хранилище нужно, если сохранение сейвов включено и путь
	 * пользователя не совпадает с теневой папкой.
	 */
	private boolean isExternalUserStorageRequired() {
		return settings.saves && !isShadowPath(settings.dstPath);
	}

	/**
	 * The two checks exclude each other. With saves off both are false, so the shadow ZIP is
	 * deleted after upload with no user copy.
	 */
	private boolean shouldKeepShadowAsUserStorage() {
		return settings.saves && isShadowPath(settings.dstPath);
	}

	private boolean copyArchiveToUserStorageIfNeeded(String sessionFolderName, File zipFile,
			File userSavesRoot, boolean externalUserStorageRequired) {
		// A null root means no copy can be made; that counts as success only when no copy is
		// required.
		if (userSavesRoot == null) {
			return !externalUserStorageRequired;
		}
		File userSessionDir = new File(userSavesRoot, sessionFolderName);
		File userZipFile = new File(userSessionDir, zipFile.getName());
		// An existing file with the same name and size counts as copied; one of another size, such
		// as a copy cut off midway, is copied again. Its contents are not compared.
		if (userZipFile.exists() && userZipFile.length() == zipFile.length()) {
			return true;
		}

		try {
			FileUtils.forceMkdir(userSessionDir);
			FileUtils.copyFile(zipFile, userZipFile);
			v2Loger.message(v2Message.newMessage(
					"Архив сейвов скопирован в пользовательскую папку: " + userZipFile.getPath()));
			return true;
		} catch (IOException e) {
			v2Loger.message(v2Message.newAlarm(
					"не удалось скопировать архив сейвов в пользовательскую папку: " + userZipFile.getPath(), e));
			return false;
		}
	}

	private boolean deleteShadowZip(File zipFile) {
		try {
			Files.deleteIfExists(zipFile.toPath());
			v2Loger.message(v2Message.newMessage("Удален теневой архив сейвов: " + zipFile.getPath()));
			return true;
		} catch (IOException e) {
			v2Loger.message(v2Message.newError(
					"не удалось удалить теневой архив сейвов " + zipFile.getPath(), e));
			return false;
		}
	}

	private boolean deleteDirectoryWithLog(Path dir, String message) {
		try {
			FileUtils.deleteDirectory(dir.toFile());
			v2Loger.message(v2Message.newMessage(message + ": " + dir));
			return true;
		} catch (IOException e) {
			v2Loger.message(v2Message.newError("не удалось удалить папку: " + dir, e));
			return false;
		}
	}

	/**
	 * Удаляет папку, если она пуста.
	 */
	private void deleteDirectoryIfEmpty(File dir) {
		File[] children = dir.listFiles();
		if (children == null || children.length > 0) {
			return;
		}
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			v2Loger.message(v2Message.newError(
					"не удалось удалить пустую папку бэкапа сейвов " + dir.getPath(), e));
		}
	}

	/**
	 * Retention in the user folder. Each earlier session folder last modified before the cutoff
	 * has its remaining folders zipped, and it is deleted only when every ZIP in it matches its
	 * tmp object.
	 */
	private void deleteOldLocalBackupsAfterS3Sync() {
		File localRoot = new File(settings.dstPath);
		if (!isUsableDirectory(localRoot)) {
			v2Loger.message(v2Message.newAlarm(
					"Пользовательская папка сейвов недоступна для удаления старых бэкапов: " + localRoot.getPath(), null));
			return;
		}

		File[] sessionDirs = localRoot.listFiles(File::isDirectory);
		if (sessionDirs == null) {
			v2Loger.message(v2Message.newAlarm(
					"не удалось получить список локальных папок сейвов для очистки: " + localRoot.getPath(), null));
			return;
		}

		// Example: savesLifeDays 14 keeps every folder modified within the last 14 days.
		Instant cutoffDate = Instant.now().minus(settings.savesLifeDays.byteValue(), ChronoUnit.DAYS);
		for (File sessionDir : sessionDirs) {
			SessionFolderInfo sessionInfo = parseSessionFolder(sessionDir);
			if (sessionInfo == null || Objects.equals(sessionInfo.sessionUUID, settings.sessionUUID)) {
				continue;
			}
			if (!isOlderThan(sessionDir, cutoffDate)) {
				continue;
			}
			zipSessionSaves(sessionDir);
			if (!isSessionFullyStoredInS3(sessionDir, sessionInfo.sessionUUID)) {
				v2Loger.message(v2Message.newMessage(
						"Старая локальная папка сейвов не удалена, потому что не все архивы подтверждены в S3: " + sessionDir.getPath()));
				continue;
			}
			try {
				FileUtils.deleteDirectory(sessionDir);
				v2Loger.message(v2Message.newMessage(
						"Удалена старая локальная папка сейвов после проверки S3: " + sessionDir.getPath()));
			} catch (IOException e) {
				v2Loger.message(v2Message.newError(
						"не получилось удалить старую локальную папку сейвов: " + sessionDir.getPath(), e));
			}
		}
	}

	/**
	 * Attributes that cannot be read count as not old, so the folder is kept.
	 */
	private boolean isOlderThan(File sessionDir, Instant cutoffDate) {
		try {
			BasicFileAttributes attrs = Files.readAttributes(sessionDir.toPath(), BasicFileAttributes.class);
			return attrs.lastModifiedTime().toInstant().isBefore(cutoffDate);
		} catch (IOException e) {
			v2Loger.message(v2Message.newError(
					"не удалось прочитать атрибуты папки: " + sessionDir.getPath(), e));
			return false;
		}
	}

	/**
	 * A subfolder left over means an archive is missing, and a folder with no ZIPs counts only
	 * when it is empty. Each ZIP's fingerprint is recomputed and checked in the "tmp" bucket under
	 * sessionUUID and its base name.
	 */
	private boolean isSessionFullyStoredInS3(File sessionDir, String sessionUUID) {
		File[] childDirs = sessionDir.listFiles(File::isDirectory);
		if (childDirs == null) {
			return false;
		}
		if (childDirs.length > 0) {
			return false;
		}
		List<Path> zipFiles = listDirectZipFiles(sessionDir.toPath());
		if (zipFiles.isEmpty()) {
			return isDirectoryEmpty(sessionDir);
		}
		for (Path zipFile : zipFiles) {
			String archiveKey = v2Utils.getBaseName(zipFile);
			try {
				ZipStats stats = computeZipStats(zipFile);
				if (!app.minioStorageService.zipObjectMatchesWithRetry(
						"tmp", sessionUUID, archiveKey, stats.size, stats.crc32c)) {
					return false;
				}
			} catch (Exception e) {
				v2Loger.message(v2Message.newAlarm(
						"не удалось подтвердить архив в S3: tmp/" + sessionUUID + "/" + archiveKey + ".zip", e));
				return false;
			}
		}
		return true;
	}

	private boolean isDirectoryEmpty(File dir) {
		File[] children = dir.listFiles();
		return children != null && children.length == 0;
	}

	private boolean isUsableDirectory(File dir) {
		File[] children = dir.listFiles();
		return dir.exists()
				&& dir.isDirectory()
				&& dir.canRead()
				&& dir.canWrite()
				&& children != null;
	}

	private boolean isShadowPath(String path) {
		return isSamePath(path, settings.dstPathDefault);
	}

	/**
	 * Existing paths are compared by identity. Otherwise the absolute, normalized strings are
	 * compared ignoring case, so "C:/Saves/./x/.." and "c:/saves" match.
	 */
	private boolean isSamePath(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		try {
			Path firstPath = Paths.get(first).toAbsolutePath().normalize();
			Path secondPath = Paths.get(second).toAbsolutePath().normalize();
			if (Files.exists(firstPath) && Files.exists(secondPath)) {
				return Files.isSameFile(firstPath, secondPath);
			}
			return firstPath.toString().equalsIgnoreCase(secondPath.toString());
		} catch (Exception e) {
			return Objects.equals(first, second);
		}
	}

	private String normalizeGuid(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	private String trim(String value) {
		return value == null ? "" : value.trim();
	}

	private String defaultIfBlank(String value, String defaultValue) {
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	/**
	 * Example: "AbC.STATE.JSON" gives "AbC"; a name without that suffix falls back to
	 * v2Utils.getBaseName.
	 */
	private String stateGuidFromStatePath(Path stateFile) {
		String name = stateFile.getFileName().toString();
		if (name.toLowerCase(Locale.ROOT).endsWith(".state.json")) {
			return name.substring(0, name.length() - ".state.json".length());
		}
		return v2Utils.getBaseName(stateFile);
	}

	private Path stateFile(Path sessionDir, String gGuid) {
		return sessionDir.resolve(gGuid + ".state.json");
	}

	private Path gameDir(Path sessionDir, String gGuid) {
		return sessionDir.resolve(gGuid);
	}

	private Path zipFile(Path sessionDir, String gGuid) {
		return sessionDir.resolve(gGuid + ".zip");
	}

	private Path partZipFile(Path sessionDir, String gGuid) {
		return sessionDir.resolve(gGuid + ".zip.part");
	}

	/**
	 * The UUID is the part after the last underscore. "x_" and "_u" are rejected by position, and
	 * a tail that UUID.fromString refuses is rejected too.
	 */
	private SessionFolderInfo parseSessionFolder(File sessionDir) {
		String folderName = sessionDir.getName();
		int separatorIndex = folderName.lastIndexOf('_');
		if (separatorIndex <= 0 || separatorIndex == folderName.length() - 1) {
			return null;
		}
		String sessionUUID = folderName.substring(separatorIndex + 1);
		try {
			UUID.fromString(sessionUUID);
		} catch (IllegalArgumentException e) {
			return null;
		}
		return new SessionFolderInfo(folderName, sessionUUID);
	}

	/**
	 * Asks the monitoring thread for an immediate check and returns its result, waiting past the
	 * 10-minute mark if needed. It fails at once if that thread is not alive. Once the request is
	 * answered, run stops monitoring.
	 */
	public SaveCheckResult forceCheckNow() {
		if (!isAlive()) {
			return SaveCheckResult.failed("autosaver thread is not running");
		}

		CompletableFuture<SaveCheckResult> future;
		// Новая future создается только вместо уже завершенной; одновременные
		// запросы ждут одну и ту же проверку.
		synchronized (forceCheckLock) {
			if (forceCheckFuture == null || forceCheckFuture.isDone()) {
				forceCheckFuture = new CompletableFuture<>();
			}
			future = forceCheckFuture;
		}
		// Interrupts only while the thread is in monitoredSleep; a request that arrives during a
		// check is answered by completeForceCheckIfRequested right after it. super.interrupt
		// leaves the queue worker running.
		if (sleeping) {
			super.interrupt();
		}
		try {
			return future.get(FORCE_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return awaitForcedCheckCompletion(future,
					"Ожидание финальной проверки сейвов прервано; до ее фактического завершения reboot не начнется", true);
		} catch (TimeoutException e) {
			return awaitForcedCheckCompletion(future,
					"Финальная проверка сейвов превысила диагностический порог 10 минут; ожидаем фактическое завершение", false);
		} catch (Exception e) {
			return SaveCheckResult.failed(e.getMessage());
		}
	}

	/**
	 * После таймаута или прерывания продолжает ждать исходную future,
	 * восстанавливает флаг прерывания потока и возвращает фактический результат.
	 */
	static SaveCheckResult awaitForcedCheckCompletion(CompletableFuture<SaveCheckResult> future,
			String message, boolean interrupted) {
		// Keeps calling get until the future ends. Interrupts during the wait are remembered, and
		// the flag is set again before returning.
		v2Loger.message(v2Message.newAlarm(message, null));
		while (true) {
			try {
				SaveCheckResult result = future.get();
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				return result;
			} catch (InterruptedException e) {
				interrupted = true;
			} catch (Exception e) {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				return SaveCheckResult.failed(e.getMessage());
			}
		}
	}

	private boolean hasForceCheckPending() {
		synchronized (forceCheckLock) {
			return forceCheckFuture != null && !forceCheckFuture.isDone();
		}
	}

	/**
	 * Runs a fresh check for a pending request and completes it. Returns true so that run leaves
	 * its loop.
	 */
	private boolean completeForceCheckIfRequested(String dstPath, SaveCheckResult recentResult) {
		CompletableFuture<SaveCheckResult> future;
		synchronized (forceCheckLock) {
			if (forceCheckFuture == null || forceCheckFuture.isDone()) {
				return false;
			}
			future = forceCheckFuture;
		}
		SaveCheckResult freshResult = runSaveCheck(dstPath);
		reportYaPlayPendingIfChanged(freshResult);
		SaveCheckResult result = freshResult;
		// Если недавняя проверка уже зафиксировала изменения, а свежая
		// изменений не нашла, возвращаем изменения недавней проверки.
		if (recentResult != null && recentResult.changed()
				&& freshResult.success() && !freshResult.changed()) {
			// Example: the routine pass just copied 2 of 5 folders and committed their baselines,
			// so the fresh check sees no change. The reply is then changed(2, 5, those gGuids)
			// instead of no_changes.
			result = SaveCheckResult.changed(recentResult.changedCount,
					Math.max(recentResult.checkedCount, freshResult.checkedCount),
					recentResult.changedGameGuids);
		}
		future.complete(result);
		return true;
	}

	/**
	 * Answers a waiting forced check with a failure; with no request pending it only builds the
	 * result.
	 */
	private SaveCheckResult failForceCheckIfRequested(String message) {
		SaveCheckResult result = SaveCheckResult.failed(message);
		synchronized (forceCheckLock) {
			if (forceCheckFuture != null && !forceCheckFuture.isDone()) {
				forceCheckFuture.complete(result);
			}
		}
		return result;
	}

	private SaveCheckResult runSaveCheck(String dstPath) {
		synchronized (checkLock) {
			return checkAndBackupChangedDirs(dstPath);
		}
	}

	/**
	 * The check after setting sleeping closes the gap with forceCheckNow. A request made just
	 * before sleeping became true is seen here, and one made after it sees sleeping and
	 * interrupts.
	 */
	private void monitoredSleep(long millis) throws InterruptedException {
		sleeping = true;
		try {
			if (hasForceCheckPending()) {
				throw new InterruptedException("forced save check requested");
			}
			sleep(millis);
		} finally {
			sleeping = false;
		}
	}

	/**
	 * Returns failed when any folder failed, even if others changed, and checkedCount is then 0;
	 * otherwise it returns changed or no_changes. A folder's baseline advances only after its copy
	 * and state commit succeed, so a failed folder is compared with the old baseline and retried
	 * on the next check.
	 */
	private SaveCheckResult checkAndBackupChangedDirs(String dstPath) {
        int checked = 0;
        int changed = 0;
        int failed = 0;
        Set<String> changedGameGuids = new LinkedHashSet<>();

		for (DirInfo di : dirs) {
            checked++;
			v2SaveFolderService.SaveFolderSnapshot newSnapshot = di.calculateSnapshot(settings);
			if (!newSnapshot.error.isEmpty()) {
				failed++;
                di.clearPendingSnapshot();
				v2Loger.message(v2Message.newError(
						"ошибка проверки сейвов " + di.srcPath + ": " + newSnapshot.error, null));
				continue;
			}

			if (!di.checkSnapshotChanged(newSnapshot)) {
                di.clearPendingSnapshot();
				continue;
			}

			final String gGuid = di.currentGGuid();
			// Without a valid server gGuid no state file can be named, so the copy is deferred.
			if (gGuid.isEmpty()) {
                failed++;
				di.clearPendingSnapshot();
				v2Loger.message(v2Message.newAlarm(
						"Копирование сейвов отложено: серверный gGuid игры еще не получен, папка="
								+ di.srcPath, null));
				continue;
			}
			BackupState copyingState = null;
			try {
				// The copying state is committed before any file is copied, so the queue can find
				// an interrupted copy.
				copyingState = createCopyingState(Paths.get(dstPath), gGuid);
				if (copyingState == null) {
					failed++;
					di.clearPendingSnapshot();
					v2Loger.message(v2Message.newAlarm(
							"Копирование сейвов не запущено: state copying не зафиксирован, gGuid="
									+ gGuid, null));
					continue;
				}
				v2SaveFolderService.BackupResult backupResult =
						v2SaveFolderService.syncGameToShadow(gGuid, di.srcPath, dstPath, settings);
				v2SaveFolderService.SyncResult result = backupResult.syncResult;
				if (result.isSuccess()) {
					v2Loger.message(v2Message.newMessage(result.reportOK()));
					if (!completeCopyingState(copyingState)) {
						failed++;
						di.clearPendingSnapshot();
						v2Loger.message(v2Message.newAlarm(
								"Бэкап сейвов скопирован в тень, но переход copying -> archive_pending не зафиксирован: gGuid="
										+ gGuid, null));
						continue;
					}
					changed++;
					changedGameGuids.add(gGuid);
					di.commitPendingSnapshot();
				} else {
                    failed++;
                    di.clearPendingSnapshot();
                    String error = result.reportError();
					// The state stays copying with the error. The queue later accepts it only if
					// the shadow still matches the last confirmed snapshot.
					copyingState.lastError = error;
					writeState(copyingState);
                    if ( v2SaveFolderService.isAdminSavePath(Paths.get(di.srcPath), settings)) {
						v2Loger.message(v2Message.newError(
								"Сейвы: не удалось выполнить бэкап админской папки " + di.srcPath + ": " + error, null));
                    } else {
                        v2Loger.message(v2Message.newMessage(error));
                    }
                }
			} catch (Exception e) {
				// Only a state still in copying gets the error; one already moved to
				// archive_pending stays as committed.
				if (copyingState != null && Objects.equals(copyingState.state, STATE_COPYING)) {
					copyingState.lastError = e.getMessage() == null
							? e.getClass().getSimpleName() : e.getMessage();
					writeState(copyingState);
				}
                failed++;
                di.clearPendingSnapshot();
                v2Loger.message(v2Message.newError("не удалось осуществить проверку и бэкап сейвов", e));
			}
		}

		if (failed > 0) {
            return SaveCheckResult.failed(changed, failed,
                    "some save folders failed to backup", changedGameGuids);
		}
		if (changed > 0) {
            return SaveCheckResult.changed(changed, checked, changedGameGuids);
		}
        return SaveCheckResult.noChanges(checked);
	}

	/**
	 * Monitoring thread: it waits until the session is ready, takes baselines, then checks every
	 * intervalOfChecking seconds. It ends after answering a forced check or when interrupted.
	 */
	@Override
	public void run() {
		if (settings.sessionState.isYaPlaySession()) {
			v2Loger.message(v2Message.newMessage("Ожидаем завершения восстановления сейвов YaPlay перед мониторингом"));
			// Polls each second, and the thread ends if the session leaves the YaPlay states
			// first. An interruption here also fails any waiting forced check, since no baseline
			// exists yet.
			while (settings.sessionState != v2SessionState.YAPLAY_MONITORING) {
				if (!settings.sessionState.isYaPlaySession()) {
					v2Loger.message(v2Message.newMessage(
							"Мониторинг сейвов YaPlay не запущен, состояние сессии: " + settings.sessionState));
					return;
				}
				try {
					monitoredSleep(1000);
				} catch (InterruptedException ignored) {
					if (hasForceCheckPending()) {
						failForceCheckIfRequested("autosaver baseline is not initialized");
					}
					return;
				}
			}
			final v2GameInfo game;
			try {
				game = app.yaPlayService.activeSaveGame();
			} catch (Exception e) {
				v2Loger.message(v2Message.newError("Мониторинг сейвов YaPlay не запущен", e));
				failForceCheckIfRequested(
						"Не определена подготовленная игра YaPlay для мониторинга сейвов");
				return;
			}
			if (game.sPath != null && !game.sPath.isEmpty()) {
				dirs.add(new DirInfo(game));
			}
		} else {
			if (settings.games != null && !settings.games.isEmpty()) {
				for (v2GameInfo game : settings.games) {
					if (game.sPath != null && !game.sPath.isEmpty()) {
						dirs.add(new DirInfo(game));
					}
				}
			}
			v2Loger.message(v2Message.newMessage("Пошел отсчет до начала мониторинга изменения сейвов"));

			// Example: offset 2 gives 120 one-second sleeps. offset 0 still sleeps once, because
			// the body of a do-while runs before its test.
			long i = 1;
			do {
				try {
					monitoredSleep(1000);
				} catch (InterruptedException ignored) {
					if (hasForceCheckPending()) {
						failForceCheckIfRequested("autosaver baseline is not initialized");
					}
					return;
				}
				i++;
			} while (i <= settings.offset * 60L);

			if (settings.sessionState == v2SessionState.FOGPLAY_START_DELAY) {
				settings.sessionStateChange(v2SessionState.FOGPLAY_MONITORING, "мониторинг сейвов FogPlay запущен");
			}
		}
		
		final String dstPath = settings.dstPathDefault + "\\" + settings.gamerInTime + "_" + settings.sessionUUID;
		for (DirInfo di : dirs) {
			// Baselines are taken after the delay, so changes made during it become part of the
			// baseline and are not copied by themselves.
			di.initSnapshot(settings);
		}
		v2Loger.message(v2Message.newMessage("Запущен мониторинг папок из библиотеки"));

		try {
			while (true) {
				SaveCheckResult recentResult = null;
				// A pending forced check is answered before the next routine check, and that ends
				// the loop.
				if (completeForceCheckIfRequested(dstPath, null)) {
					break;
				}
				// While monitoring is not allowed, no check runs, but forced checks are still
				// answered at the top of the loop.
				if (!settings.sessionState.isMonitoringAllowed()) {
					monitoredSleep(settings.intervalOfChecking * 1000L);
					continue;
				}
				recentResult = runSaveCheck(dstPath);
				reportYaPlayPendingIfChanged(recentResult);
				if (completeForceCheckIfRequested(dstPath, recentResult)) {
					break;
				}
				monitoredSleep(settings.intervalOfChecking * 1000L);
			}
		} catch (InterruptedException e) {
			// An interrupt from forceCheckNow lands here, and the request is answered before the
			// thread ends.
			if (completeForceCheckIfRequested(dstPath, null)) {
				return;
			}
			v2Loger.message(v2Message.newError("проверка и бэкап сейвов прерваны", e));
		}
	}

	/**
	 * Sends the pending site status only for results with changes in a YaPlay session. Partial
	 * failures are sent as well, with a note in the log.
	 */
	private void reportYaPlayPendingIfChanged(SaveCheckResult result) {
		if (result == null || !result.changed()) {
			return;
		}
		if (!settings.sessionState.isYaPlaySession()) {
			v2Loger.message(v2Message.newMessage(
					"YaPlay pending site_saves не отправлен: состояние сессии " + settings.sessionState));
			return;
		}
		if (app.yaPlayService == null) {
			v2Loger.message(v2Message.newMessage(
					"YaPlay pending site_saves не отправлен: YaPlayService не инициализирован"));
			return;
		}
		if (!result.success()) {
			v2Loger.message(v2Message.newMessage(
					"YaPlay pending site_saves отправляется при частичных ошибках автосейвера: changed="
							+ result.changedCount + ", failed=" + result.failedCount
							+ ", message=" + result.message));
		}
		app.yaPlayService.sendPendingSiteSaveStatus(result);
	}

	/**
	 * Starts the monitoring thread. As with any Thread, a second start throws
	 * IllegalThreadStateException.
	 */
	@Override
	public void onGamerIn() {
		setDaemon(false);
		start();
	}

	/**
	 * Итог одного прохода очереди теневых сейвов.
	 */
	private static class SaveQueuePassResult {
		/**
		 * Any state moved during this pass; it shortens the worker's next wait.
		 */
		private boolean madeProgress;
		private boolean waitForS3;
		private boolean waitForWss;
		/**
		 * Any processed state other than done or failed_no_source; a true value keeps the host
		 * gate closed.
		 */
		private boolean blocksHost;
		private boolean preRebootYaPlayPass;
		/**
		 * Set by each processed session, so the last one wins. It stays null when no session
		 * folder was handled and is read only for pre-reboot passes.
		 */
		private SessionProcessOutcome sessionOutcome;
	}

	/**
	 * Результат попытки продвинуть один state очереди на шаг вперед.
	 */
	private static class StateProcessResult {
		private final BackupState stateAfter;
		/**
		 * Drives how long the worker waits before its next pass.
		 */
		private final boolean madeProgress;
		private final boolean waitForS3;
		private final boolean waitForWss;
		/**
		 * Makes processSessionQueue restart the sync window for this state's session.
		 */
		private final boolean timerProgress;
		/**
		 * Set only when processDoneState finished all cleanup, or kept the shadow as user storage.
		 */
		private final boolean completedSuccessfully;
		private final boolean terminalFailure;

		private StateProcessResult(BackupState stateAfter, boolean madeProgress,
				boolean waitForS3, boolean waitForWss, boolean timerProgress,
				boolean completedSuccessfully, boolean terminalFailure) {
			this.stateAfter = stateAfter;
			this.madeProgress = madeProgress;
			this.waitForS3 = waitForS3;
			this.waitForWss = waitForWss;
			this.timerProgress = timerProgress;
			this.completedSuccessfully = completedSuccessfully;
			this.terminalFailure = terminalFailure;
		}

		private static StateProcessResult progress(BackupState state) {
			return new StateProcessResult(state, true, false, false, true, false, false);
		}

		/**
		 * Progress without a window restart, used where processDoneState already recorded progress
		 * itself.
		 */
		private static StateProcessResult workerProgressOnly(BackupState state) {
			return new StateProcessResult(state, true, false, false, false, false, false);
		}

		private static StateProcessResult noProgress(BackupState state) {
			return new StateProcessResult(state, false, false, false, false, false, false);
		}

		/**
		 * Cleanup is unfinished; progress says whether anything was deleted before the failing
		 * step.
		 */
		private static StateProcessResult retryable(BackupState state, boolean progress) {
			return new StateProcessResult(state, progress, false, false, progress, false, false);
		}

		private static StateProcessResult completed(BackupState state, boolean progress) {
			return new StateProcessResult(state, progress, false, false, progress, true, false);
		}

		private static StateProcessResult terminalFailure(BackupState state, boolean progress) {
			return new StateProcessResult(state, progress, false, false, progress, false, true);
		}

		private static StateProcessResult waitS3(BackupState state) {
			return new StateProcessResult(state, false, true, false, false, false, false);
		}

		private static StateProcessResult waitWss(BackupState state) {
			return new StateProcessResult(state, false, false, true, false, false, false);
		}
	}

	private enum SessionProcessOutcome {
		SUCCESS,
		RETRYABLE,
		TERMINAL_FAILURE
	}

	private static class ZipStats {
		private final long size;
		private final String crc32c;

		private ZipStats(long size, String crc32c) {
			this.size = size;
			// A null CRC becomes an empty string, which hasZipFingerprint treats as no
			// fingerprint.
			this.crc32c = crc32c == null ? "" : crc32c;
		}
	}

	private static class UnsupportedStateVersionException extends IllegalArgumentException {
		/**
		 * Thrown by parseState for versions outside 1..CURRENT_STATE_VERSION; its version is
		 * copied into the placeholder state.
		 */
		private final int version;

		private UnsupportedStateVersionException(int version) {
			super("неподдерживаемая версия state: " + version);
			this.version = version;
		}
	}

	private static class SessionFolderInfo {
		private final String folderName;
		private final String sessionUUID;

		private SessionFolderInfo(String folderName, String sessionUUID) {
			this.folderName = folderName;
			this.sessionUUID = sessionUUID;
		}
	}

	/**
	 * In-memory form of one .state.json. statePath is not written by toJson, and every write goes
	 * through it.
	 */
	private static class BackupState {
		private int version = 1;
		private String state = STATE_ARCHIVE_PENDING;
		private String sessionUUID = "";
		private String gGuid = "";
		private boolean isYaPlay;
		private String siteSessionId = "";
		private String siteUserId = "";
		private String publishPolicy = "";
		private String tmpBucket = "tmp";
		private String tmpObject = "";
		private String permBucket = "perm";
		private String permObject = "";
		private long zipSize;
		private String zipCrc32c = "";
		/**
		 * Metadata snapshot of the last confirmed shadow copy; null when none was committed.
		 */
		private v2SaveFolderService.SaveFolderSnapshot shadowSnapshot;
		private long updatedAt;
		private String lastError = "";
		private List<String> duplicatePermObjects = new ArrayList<>();
		private transient Path statePath;

		/**
		 * Example: session "u" with gGuid " g " gives tmpObject "u/g.zip" and statePath
		 * sessionDir/g.state.json, built from the trimmed values.
		 */
		private static BackupState newArchivePending(Path sessionDir, String sessionUUID, String gGuid) {
			BackupState state = new BackupState();
			state.state = STATE_ARCHIVE_PENDING;
			state.sessionUUID = sessionUUID == null ? "" : sessionUUID.trim();
			state.gGuid = gGuid == null ? "" : gGuid.trim();
			state.tmpObject = state.sessionUUID + "/" + state.gGuid + ".zip";
			state.statePath = sessionDir.resolve(state.gGuid + ".state.json");
			return state;
		}

		private static BackupState newTmpPending(Path sessionDir, String sessionUUID, String gGuid) {
			BackupState state = newArchivePending(sessionDir, sessionUUID, gGuid);
			state.state = STATE_TMP_PENDING;
			return state;
		}

		/**
		 * Lenient: missing or unparseable fields fall back to defaults. parseState then applies
		 * the strict version and updatedAt checks.
		 */
		private static BackupState fromJson(JSONObject json) {
			BackupState state = new BackupState();
			state.version = intValue(json, "version", 1);
			state.state = stringValue(json, "state", STATE_ARCHIVE_PENDING);
			state.sessionUUID = stringValue(json, "sessionUUID", "");
			state.gGuid = stringValue(json, "gGuid", "");
			state.isYaPlay = booleanValue(json, "isYaPlay", false);
			state.siteSessionId = stringValue(json, "siteSessionId", "");
			state.siteUserId = stringValue(json, "siteUserId", "");
			state.publishPolicy = stringValue(json, "publishPolicy", "");
			state.tmpBucket = stringValue(json, "tmpBucket", "tmp");
			state.tmpObject = stringValue(json, "tmpObject", "");
			state.permBucket = stringValue(json, "permBucket", "perm");
			state.permObject = stringValue(json, "permObject", "");
			state.zipSize = longValue(json, "zipSize", 0L);
			state.zipCrc32c = stringValue(json, "zipCrc32c", "");
			state.shadowSnapshot = readShadowSnapshot(json.get("shadowSnapshot"));
			state.updatedAt = longValue(json, "updatedAt", 0L);
			state.lastError = stringValue(json, "lastError", "");
			state.duplicatePermObjects = stringListValue(json, "duplicatePermObjects");
			return state;
		}

		/**
		 * Читает snapshot метаданных тени; при любом несоответствии формата
		 * возвращает null.
		 */
		private static v2SaveFolderService.SaveFolderSnapshot readShadowSnapshot(Object value) {
			// Any mismatch returns null, and processCopyingState then treats the state as having
			// no confirmed copy.
			if (!(value instanceof JSONObject)) {
				return null;
			}
			JSONObject snapshot = (JSONObject) value;
			if (!Objects.equals(snapshot.get("mode"), "metadata")) {
				return null;
			}
			if (!(snapshot.get("entryCount") instanceof Long)
					|| (Long) snapshot.get("entryCount") < 1)
				return null;
			if (!(snapshot.get("totalSize") instanceof Long)
					|| (Long) snapshot.get("totalSize") < 0)
				return null;
			// The fingerprint must be 64 lowercase hex characters; upper case is rejected.
			if (!(snapshot.get("fingerprint") instanceof String)
					|| !((String) snapshot.get("fingerprint")).matches("[0-9a-f]{64}")) {
				return null;
			}
			return v2SaveFolderService.SaveFolderSnapshot.success("metadata", true,
					(Long) snapshot.get("entryCount"),
					(Long) snapshot.get("totalSize"),
					(String) snapshot.get("fingerprint"));
		}

		/**
		 * shadowSnapshot is left out when null and duplicatePermObjects when empty, so both read
		 * back as their defaults.
		 */
		private JSONObject toJson() {
			JSONObject json = new JSONObject();
			json.put("version", version);
			json.put("state", state);
			json.put("sessionUUID", sessionUUID);
			json.put("gGuid", gGuid);
			json.put("isYaPlay", isYaPlay);
			json.put("siteSessionId", siteSessionId);
			json.put("siteUserId", siteUserId);
			json.put("publishPolicy", publishPolicy);
			json.put("tmpBucket", tmpBucket);
			json.put("tmpObject", tmpObject);
			json.put("permBucket", permBucket);
			json.put("permObject", permObject);
			json.put("zipSize", zipSize);
			json.put("zipCrc32c", zipCrc32c);
			if (shadowSnapshot != null) {
				JSONObject snapshot = new JSONObject();
				snapshot.put("mode", shadowSnapshot.mode);
				snapshot.put("entryCount", shadowSnapshot.entryCount);
				snapshot.put("totalSize", shadowSnapshot.totalSize);
				snapshot.put("fingerprint", shadowSnapshot.fingerprint);
				json.put("shadowSnapshot", snapshot);
			}
			json.put("updatedAt", updatedAt);
			json.put("lastError", lastError);
			if (duplicatePermObjects != null && !duplicatePermObjects.isEmpty()) {
				JSONArray duplicates = new JSONArray();
				duplicates.addAll(duplicatePermObjects);
				json.put("duplicatePermObjects", duplicates);
			}
			return json;
		}

		private static String stringValue(JSONObject json, String key, String defaultValue) {
			Object value = json == null ? null : json.get(key);
			// Any non-null value is turned into trimmed text, so the number 5 becomes "5".
			return value == null ? defaultValue : value.toString().trim();
		}

		/**
		 * Example: 2 and "2" give 2, 2.9 gives 2, and "x" gives the default.
		 */
		private static int intValue(JSONObject json, String key, int defaultValue) {
			Object value = json == null ? null : json.get(key);
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			try {
				return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
			} catch (Exception e) {
				return defaultValue;
			}
		}

		private static long longValue(JSONObject json, String key, long defaultValue) {
			Object value = json == null ? null : json.get(key);
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			try {
				return value == null ? defaultValue : Long.parseLong(value.toString().trim());
			} catch (Exception e) {
				return defaultValue;
			}
		}

		/**
		 * A string counts as true only for "1", "true" or "yes" in any case; any other string
		 * gives false, not the default.
		 */
		private static boolean booleanValue(JSONObject json, String key, boolean defaultValue) {
			Object value = json == null ? null : json.get(key);
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			if (value instanceof Number) {
				return ((Number) value).intValue() != 0;
			}
			if (value == null) {
				return defaultValue;
			}
			String normalized = value.toString().trim().toLowerCase(Locale.ROOT);
			return Objects.equals(normalized, "1") || Objects.equals(normalized, "true")
					|| Objects.equals(normalized, "yes");
		}

		/**
		 * Blank and null items are dropped, and a value that is not iterable gives an empty list.
		 */
		private static List<String> stringListValue(JSONObject json, String key) {
			Object value = json == null ? null : json.get(key);
			if (value instanceof Iterable<?>) {
				List<String> result = new ArrayList<>();
				for (Object item : (Iterable<?>) value) {
					if (item != null && !item.toString().trim().isEmpty()) {
						result.add(item.toString().trim());
					}
				}
				return result;
			}
			return new ArrayList<>();
		}
	}

	public static class SaveCheckResult {
		public final String status;
		public final int checkedCount;
		public final int changedCount;
		public final int failedCount;
		public final String message;
		/**
		 * Серверные gGuid игр, сейвы которых изменились в этой проверке.
		 */
		public final Set<String> changedGameGuids;

        private SaveCheckResult(String status, int checkedCount, int changedCount, int failedCount,
                String message, Set<String> changedGameGuids) {
			this.status = status == null ? "" : status;
			this.checkedCount = checkedCount;
			this.changedCount = changedCount;
			this.failedCount = failedCount;
			this.message = message == null ? "" : message;
			// Copied into an unmodifiable set that keeps insertion order, so later changes to the
			// caller's set do not show here.
			this.changedGameGuids = changedGameGuids == null
					? Collections.emptySet()
					: Collections.unmodifiableSet(new LinkedHashSet<>(changedGameGuids));
		}

		/**
		 * failed(message) sets failedCount to 1, so it is never a success.
		 */
		public boolean success() {
			return failedCount == 0 && !Objects.equals(status, "failed");
		}

		public boolean changed() {
			return changedCount > 0;
		}

		public static SaveCheckResult changed(int changedCount, int checkedCount) {
			return changed(changedCount, checkedCount, Collections.emptySet());
		}

		public static SaveCheckResult changed(int changedCount, int checkedCount,
				Set<String> changedGameGuids) {
            return new SaveCheckResult("changed", checkedCount, changedCount, 0,
                    "save changes backed up to shadow", changedGameGuids);
		}

		public static SaveCheckResult noChanges(int checkedCount) {
            return new SaveCheckResult("no_changes", checkedCount, 0, 0,
                    "save folders are unchanged", Collections.emptySet());
		}

		public static SaveCheckResult failed(String message) {
            return new SaveCheckResult("failed", 0, 0, 1, message, Collections.emptySet());
		}

		public static SaveCheckResult failed(int changedCount, int failedCount, String message) {
            return failed(changedCount, failedCount, message, Collections.emptySet());
		}

		public static SaveCheckResult failed(int changedCount, int failedCount, String message,
				Set<String> changedGameGuids) {
			// checkedCount is always 0 in this form.
			return new SaveCheckResult("failed", 0, changedCount, failedCount, message, changedGameGuids);
		}
	}

    /**
     * A monitored source folder with a baseline snapshot and a pending one. The pending snapshot
     * becomes the baseline only after the backup of that change succeeds.
     */
    static class DirInfo implements Comparable<DirInfo> {
        private final v2GameInfo game;
        private final String srcPath;

		public DirInfo(v2GameInfo game) {
			this.game = Objects.requireNonNull(game);
            // Example: with user.home "C:\Home", "USER$/Saves/G" becomes "C:\Home\/Saves/G", then
            // "C:\Home\\Saves\G" after the slash swap, then "C:\Home\Saves\G" after double
            // backslashes collapse.
            this.srcPath = game.sPath.replace("USER$", System.getProperty("user.home") + "\\")
                    .replaceAll("/", "\\\\")
                    .replaceAll("\\\\\\\\", "\\\\");
        }

        // Возвращает gGuid игры, только если он состоит из 16 hex-символов.
        public String currentGGuid() {
            String gGuid = game.gGuid == null ? "" : game.gGuid.trim();
            return gGuid.matches("(?i)^[0-9a-f]{16}$") ? gGuid : "";
        }

        private v2SaveFolderService.SaveFolderSnapshot baselineSnapshot = null;
        private v2SaveFolderService.SaveFolderSnapshot pendingSnapshot = null;

        @Override
        public int compareTo(DirInfo o) {
            // Descending by srcPath; an equal srcPath counts as the same folder in the TreeSet.
            return o.srcPath.compareTo(srcPath);
        }

        public void initSnapshot(v2Settings settings) {
            pendingSnapshot = null;
            // A failed baseline is kept with its error, and checkSnapshotChanged treats it as no
            // baseline.
            baselineSnapshot = calculateSnapshot(settings);
            if (!baselineSnapshot.error.isEmpty()) {
                v2Loger.message(v2Message.newMessage("Папка " + srcPath + " не взята в baseline: " + baselineSnapshot.error));
            }
        }

        public v2SaveFolderService.SaveFolderSnapshot calculateSnapshot(v2Settings settings) {
            return v2SaveFolderService.calculateSnapshot(srcPath, settings);
        }

        /**
         * Rules in order: a missing folder is never a change, and with no usable baseline any
         * existing folder is a change. A folder missing at baseline that now has at most one entry
         * is not a change; otherwise the snapshots are compared with equals. The new snapshot
         * waits as pending for commitPendingSnapshot.
         */
        public boolean checkSnapshotChanged(v2SaveFolderService.SaveFolderSnapshot newSnapshot) {
			if (!newSnapshot.exists) {
                pendingSnapshot = null;
				return false;
			}
            if (baselineSnapshot == null || !baselineSnapshot.error.isEmpty()) {
                pendingSnapshot = newSnapshot;
                return true;
            }
            if (!baselineSnapshot.exists && newSnapshot.entryCount <= 1) {
                pendingSnapshot = null;
                return false;
            }
			v2Loger.message(v2Message.newMessage("Сравниваем snapshot " + srcPath + ", было: " + baselineSnapshot.fingerprint + ", стало: " + newSnapshot.fingerprint + "\n"
					+ "Сравниваем число элементов " + srcPath + ", было: " + baselineSnapshot.entryCount + ", стало: " + newSnapshot.entryCount + "\n"
					+ "Сравниваем размер " + srcPath + ", было: " + baselineSnapshot.totalSize + ", стало: " + newSnapshot.totalSize + "\n"));
			boolean result = !baselineSnapshot.equals(newSnapshot);
            pendingSnapshot = newSnapshot;
            return result;
        }

        public void commitPendingSnapshot() {
            // Without a pending snapshot the baseline is kept, so a second commit changes nothing.
            if (pendingSnapshot != null) {
                baselineSnapshot = pendingSnapshot;
                pendingSnapshot = null;
            }
        }

        public void clearPendingSnapshot() {
            pendingSnapshot = null;
        }
    }
}
