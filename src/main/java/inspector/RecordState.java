/*
 * Declares five states, IDLE through REVIEW; ordinal order matches declaration order.
 */
package inspector;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RecordState {
    IDLE,
    STARTING,
    RECORDING,
    PAUSED,
    REVIEW;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
