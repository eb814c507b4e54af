/**
 * SKELETON: to be completed.
 */
public class v2YaPlayService {
    public static class SaveQueueContext {
        public String siteSessionId;
        public String siteUserId;
    }

    /**
     * The YaPlay commands of the bot server: prepare_yaplay_session, yaplay_gamer_in,
     * end_yaplay_session, yaplay_host_on, yaplay_host_off.
     */
    public void onServerMessage(v2ServerMessage message) {
    }

    public boolean launchHostFirstTime() {
        return false;
    }

    public String readApolloPassword() throws Exception {
        throw new Exception("not implemented");
    }

    public void prepareForReboot(String siteSessionId) {
    }

    public void launchHostAfterSaveQueue(boolean interactive) {
    }

    public void sendSiteSaveUploading(String sessionUUID, String gGuid, String siteSessionId, String siteUserId) {
    }

    public v2SiteSaveTransport.StatusSendResult sendSaveQueueSiteSaveStatus(String status, String sessionUUID, String gGuid,
                                                                            String siteSessionId, String siteUserId, String error) {
        return null;
    }

    public SaveQueueContext activeSaveQueueContext(String gGuid) {
        return null;
    }

    public v2GameInfo activeSaveGame() {
        return null;
    }

    public void sendPendingSiteSaveStatus(v2AutoSaver.SaveCheckResult result) {
    }
}
