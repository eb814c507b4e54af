/**
 * The PC's hardware data. Only the type of v2Settings.hw; no member of it is used.
 */
public class v2Hardware {
}
