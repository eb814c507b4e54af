/*
 * Shuts down the Steam processes found for an executable before a player logs in, and returns only
 * once a fresh scan finds none left. If steam.exe is among them, the client is sent -shutdown;
 * otherwise the method just waits. Waiting has a graceful window of gracefulMillis, then a forced
 * window of forceMillis in which every remaining process is killed on each pass, and an
 * IOException follows if processes still remain.
 */
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class v2SteamLoginShutdown {
	private v2SteamLoginShutdown() {
	}

	static void stop(File steamExe, long gracefulMillis, long forceMillis) throws IOException, InterruptedException {
		Map<ProcessHandle, String> processes = v2SteamLoginProcesses.find(steamExe);
		if (processes.isEmpty()) {
			v2Loger.message(v2Message.newMessage("YaPlay: перед входом игрока процессы Steam уже закрыты"));
			return;
		}
		long started = System.nanoTime();
		// Only the steam.exe entry triggers -shutdown; other processes are left to exit or be
		// forced later.
		if (processes.containsValue("steam.exe")) {
			v2Loger.message(v2Message.newMessage(
					"YaPlay: отправляем Steam -shutdown перед входом игрока, процессы " + processes));
			try {
				Process request = new ProcessBuilder(steamExe.getAbsolutePath(), "-shutdown")
						.directory(steamExe.getParentFile())
						.redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD)
						.start();
				// The launched request joins the map so the first wait also covers it.
				processes.put(request.toHandle(), "steam.exe");
			} catch (IOException e) {
				v2Loger.message(v2Message.newError(
						"YaPlay: не удалось отправить Steam -shutdown, ожидаем выхода процессов", e));
			}
		} else {
			v2Loger.message(v2Message.newMessage("YaPlay: ждём оставшиеся процессы Steam перед входом игрока " + processes));
		}
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(gracefulMillis);
		boolean forcing = false;
		while (!processes.isEmpty()) {
			// Comparing the difference with zero stays correct if nanoTime wraps. Example:
			// graceful 5000 ms and force 2000 ms give up after about 7 s.
			if (System.nanoTime() - deadline >= 0) {
				if (forcing) {
					throw new IOException("После принудительного завершения Steam остались процессы " + processes);
				}
				forcing = true;
				deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(forceMillis);
			}
			if (forcing) {
				v2Loger.message(v2Message.newMessage(
						"YaPlay: истёк срок штатного выхода, завершаем процессы Steam " + processes));
				for (ProcessHandle process : processes.keySet()) {
					process.destroyForcibly();
				}
			}
			CompletableFuture<?>[] exits = processes.keySet().stream().map(ProcessHandle::onExit).toArray(CompletableFuture[]::new);
			try {
				// Math.max keeps the timeout non-negative once the deadline has passed.
				CompletableFuture.allOf(exits).get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
			} catch (TimeoutException ignored) {
				// The loop re-checks the processes and switches to forced termination or gives up.
			} catch (ExecutionException e) {
				throw new IOException("Не удалось дождаться выхода процессов Steam " + processes, e.getCause());
			}
			// Each pass rescans rather than trusting the exit futures, so newly found processes
			// are also waited for.
			processes = v2SteamLoginProcesses.find(steamExe);
		}
		v2Loger.message(v2Message.newMessage("YaPlay: выход процессов Steam перед входом игрока подтверждён за "
				+ TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) + " мс"));
	}
}
