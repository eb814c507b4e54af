/**
 * Carries one log entry for v2Loger: text, an optional exception and a severity. Each factory
 * fixes the severity. newMessage alone takes no exception and passes null.
 */
public class v2Message
{
    public v2Loger.messageType type;
    public Exception           exception;
    public String              text;

    /**
     * Starts false, and nothing in this class sets it; the log delivery code reads it.
     */
    public boolean rebootAfterSend = false;

    public static v2Message newCrash(String s, Exception e)
    {
        return new v2Message(s, e, v2Loger.messageType.CRASH);
    }

    public static v2Message newError(String s, Exception e)
    {
        return new v2Message(s, e, v2Loger.messageType.ERROR);
    }

    public static v2Message newAlarm(String s, Exception e)
    {
        return new v2Message(s, e, v2Loger.messageType.ALARM);
    }

    public static v2Message newMessage(String s)
    {
        return new v2Message(s, null, v2Loger.messageType.CASUAL);
    }

    public v2Message(String s, Exception e, v2Loger.messageType type)
    {
        this.text = s;
        this.exception = e;
        this.type = type;
    }
}
