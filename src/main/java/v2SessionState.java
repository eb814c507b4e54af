/**
 * Lists the states a session can be in; isYaPlaySession is true for the five YAPLAY_ states, and
 * isMonitoringAllowed only for FOGPLAY_MONITORING and YAPLAY_MONITORING.
 */
public enum v2SessionState {
    IDLE,
    FOGPLAY_START_DELAY,
    FOGPLAY_MONITORING,

    YAPLAY_PREPARING,
    YAPLAY_RESTORING_SAVES,
    YAPLAY_MONITORING,
    YAPLAY_FINAL_CHECK,
    YAPLAY_SYNC_PENDING,

    FAILED;

    public boolean isYaPlaySession() {
        return this == YAPLAY_PREPARING
                || this == YAPLAY_RESTORING_SAVES
                || this == YAPLAY_MONITORING
                || this == YAPLAY_FINAL_CHECK
                || this == YAPLAY_SYNC_PENDING;
    }

    public boolean isMonitoringAllowed() {
        return this == FOGPLAY_MONITORING || this == YAPLAY_MONITORING;
    }
}
