/**
 * SKELETON: to be completed.
 */
public class v2Sender implements v2Loger.OnErrorListener {
    public interface OnSentListener {
        void onFirstDataSent();
        void onCrashSent();
    }

    public v2Sender(v2Settings settings) {
    }

    public void addOnSendListener(OnSentListener listener) {
    }

    public void sendCrash() {
    }

    @Override
    public void onError(v2Message message) {
    }
}
