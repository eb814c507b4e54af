/**
 * SKELETON: to be completed.
 */
public class v2ProcessInfo implements Comparable<v2ProcessInfo> {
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
        return 0;
    }
}
