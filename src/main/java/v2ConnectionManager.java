/**
 * SKELETON: to be completed.
 */
public class v2ConnectionManager {
    public interface ConnectionListener {
        void onConnected();
        void onServerMessage(v2ServerMessage message);
        void onConnectionFailed();
    }

    public void sendAnswer(String answer) throws Exception {
    }
}
