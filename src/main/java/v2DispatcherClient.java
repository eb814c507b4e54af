import java.io.File;
import java.io.IOException;

/**
 * Client of the YaEyeDispatcher Windows service, which runs commands as the admin user.
 * SKELETON: to be completed.
 */
public class v2DispatcherClient {
    public enum ServiceState {NOT_INSTALLED, STOPPED, START_PENDING, STOP_PENDING, RUNNING, UNKNOWN}

    public static class DispatcherUnavailableException extends IOException {
        public DispatcherUnavailableException(String message) { super(message); }
    }

    public static class Result {
        public boolean ok;
        public boolean completed;
        public int exitCode;
        public String error = "";

        public void requireSuccessfulCompletion() throws IOException {
            if (!completed) throw new IOException("команда не завершилась: " + error);
            if (!ok || exitCode != 0) throw new IOException("команда завершилась с кодом " + exitCode + ": " + error);
        }
    }

    public static ServiceState queryServiceState() {
        return ServiceState.NOT_INSTALLED;
    }

    public static boolean isInstalled(ServiceState state) {
        return state != ServiceState.NOT_INSTALLED && state != ServiceState.UNKNOWN;
    }

    public static void install(String adminUser) throws IOException, InterruptedException {
        throw new IOException("not implemented");
    }

    public static Result execute(String command, File workDir, boolean visible, boolean wait, long timeoutMs)
            throws IOException, InterruptedException {
        throw new DispatcherUnavailableException("not implemented");
    }
}
