/*
 * Calls the dispatcher client, the runas helper and the policy reset directly on a machine without
 * the Windows tools. Each failure must come out in its defined form: a NOT_INSTALLED state, a
 * DispatcherUnavailableException, a plain IOException from runas, or a result map with success set
 * to false.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules under the window's Windows-only actions, where the Windows tools (sc, the
 * dispatcher's pipe, runas, reg) are missing, as here.
 */
class WindowsToolsTest {

    @Test
    void withoutTheServiceItCountsAsNotInstalledAndAdminCommandsFallBackToRunas() {
        v2DispatcherClient.ServiceState state = v2DispatcherClient.queryServiceState();
        // With no service present, the query reports NOT_INSTALLED instead of throwing.
        assertEquals(v2DispatcherClient.ServiceState.NOT_INSTALLED, state);
        assertFalse(v2DispatcherClient.isInstalled(state));
        // The dispatcher path fails with its own exception type.
        assertThrows(v2DispatcherClient.DispatcherUnavailableException.class,
                () -> v2DispatcherClient.execute("cmd /c exit 0", null, false, true, 1_000L));
        // the unreachable service sends the command on to runas, whose own failure is what comes out
        IOException e = assertThrows(IOException.class, () -> v2Utils.executeRunasCommandWithExitCodeFile(
                "C:\\Windows\\System32\\runas.exe", "admin", "cmd /c exit 0", 1_000L, 100L));
        assertFalse(e instanceof v2DispatcherClient.DispatcherUnavailableException);
        // The message names the runas executable that could not be run.
        assertTrue(e.getMessage().contains("runas.exe"), e.getMessage());
    }

    @Test
    void policiesThatCannotBeResetAreReportedAsFailure() {
        Map<String, Object> result = v2TaskManagerPolicy.resetPolicies();
        // Must be exactly Boolean.FALSE, not a missing key, and the message must keep its fixed
        // prefix.
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(result.get("message").toString().startsWith("Не удалось сбросить политики"), result.get("message").toString());
    }
}
