import java.util.HashMap;
import java.util.Map;

/**
 * SKELETON: to be completed.
 */
public class v2TaskManagerPolicy {
    public static Map<String, Object> resetPolicies() {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("message", "not implemented");
        return result;
    }
}
