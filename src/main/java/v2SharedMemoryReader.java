/*
 * Reads one value from an existing named Windows shared-memory mapping through kernel32 calls
 * bound with JNA. Each call opens the mapping read-only, maps the first bufSize bytes, reads a
 * byte as a boolean or a NUL-terminated string at offset 0, then unmaps and closes; nothing is
 * cached, so every call sees the current contents.
 */
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public class v2SharedMemoryReader {

    // === Kernel32 интерфейс ===
    interface Kernel32 extends StdCallLibrary {
        /**
         * Loaded once when the interface is first used; the default Win32 options pick the wide or
         * ANSI variant of string functions such as OpenFileMapping.
         */
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

        Pointer OpenFileMapping(int dwDesiredAccess, boolean bInheritHandle, String lpName);
        Pointer MapViewOfFile(Pointer hFileMappingObject, int dwDesiredAccess, int dwFileOffsetHigh,
                              int dwFileOffsetLow, int dwNumberOfBytesToMap);
        boolean UnmapViewOfFile(Pointer lpBaseAddress);
        boolean CloseHandle(Pointer hObject);
    }

    public static String getStringFromSharedMemory(String sharedMemName, int bufSize) throws Exception {
        return (String) getFromSharedMemory(sharedMemName, bufSize, false);
    }
    public static boolean getBooleanFromSharedMemory(String sharedMemName, int bufSize) throws Exception {
        // With isBoolean true the shared reader returns a Boolean, which is unboxed here.
        return (Boolean) getFromSharedMemory(sharedMemName, bufSize, true);
    }

    public static Object getFromSharedMemory(String sharedMemName, int bufSize, boolean isBoolean) throws Exception {
        final int FILE_MAP_READ = 0x0004;

        // Открываем существующую shared memory
        Pointer hMapFile = Kernel32.INSTANCE.OpenFileMapping(FILE_MAP_READ, false, sharedMemName);
        // A null handle means the mapping is absent or cannot be opened; nothing needs releasing
        // yet.
        if (hMapFile == null) throw new Exception("OpenFileMapping failed");

        // Отображаем память в адресное пространство процесса
        Pointer pBuf = Kernel32.INSTANCE.MapViewOfFile(hMapFile, FILE_MAP_READ, 0, 0, bufSize);
        // The try below is not yet entered, so the mapping handle is closed here before throwing.
        if (pBuf == null) {
            Kernel32.INSTANCE.CloseHandle(hMapFile);
            throw new Exception("MapViewOfFile failed");
        }

        try {
            // Читаем значение из memory buffer
            if (isBoolean) { return pBuf.getByte(0) != 0; }
            return pBuf.getString(0); // читает как C-string

        } finally {
            // Освобождаем ресурсы
            Kernel32.INSTANCE.UnmapViewOfFile(pBuf);
            Kernel32.INSTANCE.CloseHandle(hMapFile);
        }
    }

}
