package inspector;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class Timeouts {
    private static final long defaultTimeout;

    static {
        Duration.Companion companion = Duration.Companion;
        // Thirty seconds, stored as the packed long form of a kotlin Duration.
        defaultTimeout = DurationKt.toDuration(30, DurationUnit.SECONDS);
    }

    public static final long getDefaultTimeout() {
        return defaultTimeout;
    }
}
