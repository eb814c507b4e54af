/*
 * Holds one process-list entry as public strings and gives entries a total order by name, pid and
 * hwnd for sorted sets.
 */
import java.util.Comparator;

/**
 * One entry of the process list the listener reads from shared memory: a process, or one window of
 * it when the list names its windows (hwnd). Ordered by name, then pid, then hwnd, so the TreeSet
 * keeps every window of every process once and process reactions can count windows per process.
 */
public class v2ProcessInfo implements Comparable<v2ProcessInfo> {
    /**
     * The keys compare as strings, so pid "10" sorts before "9", and a null name, pid or hwnd
     * makes compareTo throw NullPointerException. Entries equal in all three keys count as one
     * element of a TreeSet, whatever their other fields.
     */
    private static final Comparator<v2ProcessInfo> ORDER = Comparator
            .comparing((v2ProcessInfo p) -> p.name)
            .thenComparing(p -> p.pid)
            .thenComparing(p -> p.hwnd);

    public String name;
    public String fDesc;
    public String exe;
    public String fVer;
    public String pVer;
    public String hwnd;
    public String pid;

    public v2ProcessInfo(String name, String fDesc, String exe, String fVer, String pVer, String hwnd, String pid) {
        this.name = name;
        this.fDesc = fDesc;
        this.exe = exe;
        this.fVer = fVer;
        this.pVer = pVer;
        this.hwnd = hwnd;
        this.pid = pid;
    }

    @Override
    public int compareTo(v2ProcessInfo o) {
        return ORDER.compare(this, o);
    }
}
