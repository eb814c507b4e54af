import java.awt.Component;

/**
 * SKELETON: to be completed.
 */
public class v2ApolloBrowser {
    public v2ApolloBrowser(Component owner, String url, String user, String password) {
    }
}
