/**
 * A game of the library: from UserGame.db (games) or from Steam. Ordered by gName.
 */
public class v2GameInfo implements Comparable<v2GameInfo> {
    public String gName;
    public String gPath;
    public String sPath;
    public String gVers;
    public String pVers;
    public String gLastModifiedDate;
    public String appId;
    public String gGuid;
    public boolean noExe = false;
    public boolean noSPath = false;
    public boolean steam = false;
    public boolean enabled;

    public v2GameInfo(String gName, String gPath, String sPath, String gVers, boolean enabled) {
        this.gName = gName;
        this.gPath = gPath;
        this.sPath = sPath;
        this.gVers = gVers;
        this.enabled = enabled;
    }

    @Override
    public int compareTo(v2GameInfo o) {
        return gName.compareTo(o.gName);
    }
}
