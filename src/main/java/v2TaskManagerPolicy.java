/*
 * Clears five per-user policy values by running reg once or twice for each. A query first tests
 * whether the value exists, and only an existing value is deleted. The names of the deleted and
 * the failed values go into a message for the user, returned in a map with a success flag and
 * logged.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resets this user's policies that lock the Task Manager and the like: the values are deleted
 * from the user's policy keys with reg. A value that is not set is left alone.
 */
public class v2TaskManagerPolicy {
    private static final String SYSTEM_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Policies\\System";
    private static final String EXPLORER_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Policies\\Explorer";
    // key, value: the Task Manager, the registry editor and the Ctrl+Alt+Del screen's lock,
    // password change and sign-out
    private static final String[][] POLICIES = {
            {SYSTEM_KEY, "DisableTaskMgr"},
            {SYSTEM_KEY, "DisableRegistryTools"},
            {SYSTEM_KEY, "DisableLockWorkstation"},
            {SYSTEM_KEY, "DisableChangePassword"},
            {EXPLORER_KEY, "NoLogoff"}
    };

    /**
     * "success": Boolean, true when every set value was deleted; "message": what was done, for
     * the user.
     */
    public static Map<String, Object> resetPolicies() {
        Map<String, Object> result = new HashMap<>();
        List<String> reset = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        try {
            // A RuntimeException from executeCommand counts as a failed command. IOException or
            // InterruptedException ends the whole loop.
            for (String[] policy : POLICIES) {
                // reg query ends with code 1 when the value is not set: nothing to reset
                try {
                    v2Utils.executeCommand(List.of("reg", "query", policy[0], "/v", policy[1]));
                } catch (RuntimeException e) {
                    // Any failed query, not only a missing value, skips the value without listing
                    // it anywhere.
                    continue;
                }
                try {
                    // /f deletes without the confirmation prompt, which would otherwise wait for
                    // input.
                    v2Utils.executeCommand(List.of("reg", "delete", policy[0], "/v", policy[1], "/f"));
                    reset.add(policy[1]);
                } catch (RuntimeException e) {
                    failed.add(policy[1]);
                }
            }
        } catch (IOException | InterruptedException e) {
            // Values deleted before the abort stay deleted, but this result reports failure and
            // names none of them.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            v2Loger.message(v2Message.newError("не удалось сбросить политики", e));
            result.put("success", false);
            result.put("message", "Не удалось сбросить политики: " + e.getMessage());
            return result;
        }
        String message;
        // If DisableTaskMgr failed and NoLogoff was reset, the message names both, is logged as an
        // error, and success is false.
        if (!failed.isEmpty()) {
            message = "Не удалось сбросить политики: " + String.join(", ", failed)
                    + (reset.isEmpty() ? "" : ". Сброшены: " + String.join(", ", reset)) + ". Подробности записаны в лог.";
            v2Loger.message(v2Message.newError(message, null));
        } else if (reset.isEmpty()) {
            message = "Политики, блокирующие диспетчер задач, не установлены";
        } else {
            message = "Политики сброшены: " + String.join(", ", reset);
        }
        // A failure message was already logged as an error above, so only the other outcomes are
        // logged as plain messages.
        if (failed.isEmpty()) v2Loger.message(v2Message.newMessage(message));
        // success is also true when none of the values was set.
        result.put("success", failed.isEmpty());
        result.put("message", message);
        return result;
    }
}
