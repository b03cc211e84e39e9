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

    // Kotlin callers take a Duration: the packed long is boxed through Duration's own box method, which javac cannot name.
    public static final Duration getDefaultTimeout() throws ReflectiveOperationException {
        return (Duration) Duration.class.getMethod("box-impl", long.class).invoke(null, defaultTimeout);
    }
}
