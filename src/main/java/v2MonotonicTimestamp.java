/*
 * Hands out strictly increasing millisecond timestamps shared by the whole process. next() returns
 * the current time or one past the last value, whichever is larger. remember() raises that floor
 * so later next() calls exceed a value seen elsewhere.
 */
import java.util.concurrent.atomic.AtomicLong;

public final class v2MonotonicTimestamp
{
    private static final long MAX_TIMESTAMP = 9_999_999_999_999L;
    private static final AtomicLong LATEST_TIMESTAMP = new AtomicLong();

    private v2MonotonicTimestamp()
    {
    }

    public static long next()
    {
        return LATEST_TIMESTAMP.updateAndGet(previous ->
        {
            // For example, if previous is 1000 and the clock reads 990, the result is 1001.
            long timestamp = Math.max(System.currentTimeMillis(), previous + 1);
            if(timestamp > MAX_TIMESTAMP)
            {
                throw new IllegalStateException("Исчерпан диапазон 13-значных timestamp");
            }
            return timestamp;
        });
    }

    public static void remember(long timestamp)
    {
        // Only the cap check in next() limits the stored value; remember() does not check it.
        LATEST_TIMESTAMP.accumulateAndGet(timestamp, Math::max);
    }
}
