/*
 * Finds running steam.exe and steamwebhelper.exe processes in the caller's own Windows session
 * that belong to a given executable. find resolves the executable's real path, enumerates the
 * session's processes through WTS, and hands each name match to addMatchingProcess, which rechecks
 * it through an opened process handle; matches are collected as ProcessHandle to lower-case name
 * in enumeration order. A process that vanishes during checks is skipped, while any other failure
 * aborts the whole search with IOException.
 */
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Wtsapi32;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

final class v2SteamLoginProcesses {
    static Map<ProcessHandle, String> find(File steamExe) throws IOException {
        // toRealPath resolves links and fails with IOException if the file is missing, so later
        // comparisons use canonical paths.
        final Path executable = steamExe.toPath().toRealPath();
        final IntByReference session = new IntByReference();
        if (!Kernel32.INSTANCE.ProcessIdToSessionId(Kernel32.INSTANCE.GetCurrentProcessId(), session))
            throw new IOException("Не удалось определить Windows-сеанс датчика, код "
                    + Kernel32.INSTANCE.GetLastError());

        // Level 1 asks for WTS_PROCESS_INFO_EX entries; the same level and count must be passed
        // when freeing.
        final IntByReference level = new IntByReference(1);
        final IntByReference count = new IntByReference();
        final PointerByReference buffer = new PointerByReference();
        if (!Wtsapi32.INSTANCE.WTSEnumerateProcessesEx(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, level,
                session.getValue(), buffer, count))
            throw new IOException("Не удалось перечислить процессы Windows-сеанса, код "
                    + Kernel32.INSTANCE.GetLastError());

        final Pointer data = buffer.getValue();
        final Map<ProcessHandle, String> found = new LinkedHashMap<>();
        try {
            if (count.getValue() > 0) {
                final Wtsapi32.WTS_PROCESS_INFO_EX first = new Wtsapi32.WTS_PROCESS_INFO_EX(data);
                // The buffer holds count entries back to back, read here as one array starting at
                // the first.
                for (Wtsapi32.WTS_PROCESS_INFO_EX process : (Wtsapi32.WTS_PROCESS_INFO_EX[]) first.toArray(count.getValue())) {
                    final String name = process.pProcessName;
                    if ("steam.exe".equalsIgnoreCase(name) || "steamwebhelper.exe".equalsIgnoreCase(name))
                        addMatchingProcess(found, process.ProcessId, name.toLowerCase(Locale.ROOT),
                                session.getValue(), executable);
                }
            }
        } finally {
            if (data != null) Wtsapi32.INSTANCE.WTSFreeMemoryEx(level.getValue(), data, count.getValue());
        }
        return found;
    }

    private static void addMatchingProcess(Map<ProcessHandle, String> found, int pid, String name,
                                           int session, Path executable) throws IOException {
        final WinNT.HANDLE handle = Kernel32.INSTANCE.OpenProcess(
                Kernel32.PROCESS_QUERY_LIMITED_INFORMATION | Kernel32.SYNCHRONIZE, false, pid);
        if (handle == null) {
            final int error = Kernel32.INSTANCE.GetLastError();
            // This code is returned for a PID that no longer exists, so the process is skipped.
            if (error == WinError.ERROR_INVALID_PARAMETER) return;
            throw new IOException("Не удалось открыть процесс " + name + " PID=" + pid + ", код " + error);
        }
        try {
            final IntByReference processSession = new IntByReference();
            if (!Kernel32.INSTANCE.ProcessIdToSessionId(pid, processSession))
                throw new IOException("Не удалось определить Windows-сеанс процесса PID=" + pid
                        + ", код " + Kernel32.INSTANCE.GetLastError());
            // The session is checked again on the PID itself, so a PID reused by a process of
            // another session is dropped.
            if (processSession.getValue() != session) return;
            final Path image = Path.of(Kernel32Util.QueryFullProcessImageName(handle, 0));
            if (!image.getFileName().toString().equalsIgnoreCase(name)) return;
            final Path imagePath = image.toRealPath();
            // steam.exe must be exactly the given file; steamwebhelper.exe may be anywhere under
            // the directory that holds it.
            final boolean matchesScope = name.equals("steam.exe")
                    ? imagePath.equals(executable)
                    : imagePath.startsWith(executable.getParent());
            if (!matchesScope) return;
            final Optional<ProcessHandle> managedProcess = ProcessHandle.of(Integer.toUnsignedLong(pid));
            // Lacking a start time is treated as an error, not a skip, so every returned handle
            // has one.
            if (managedProcess.isEmpty() || managedProcess.get().info().startInstant().isEmpty())
                throw new IOException("Не удалось определить время запуска процесса " + name + " PID=" + pid);
            found.put(managedProcess.get(), name);
        } catch (IOException | Win32Exception e) {
            // Процесс мог завершиться во время проверки (0 - handle процесса уже сигнален). Такой PID
            // пропускается, а для живого процесса ошибка остается фатальной.
            if (Kernel32.INSTANCE.WaitForSingleObject(handle, 0) == 0) return;
            throw new IOException("Не удалось проверить процесс " + name + " PID=" + pid + ". "
                    + e.getMessage(), e);
        } finally {
            // The handle is closed on every path, including the early returns.
            Kernel32.INSTANCE.CloseHandle(handle);
        }
    }
}
