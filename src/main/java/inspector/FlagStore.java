/*
 * Holds one process-wide boolean flag, false at start, that setFlag writes and collectors observe
 * through a read-only StateFlow view. The getter is exported to JVM callers under the name a.
 */
package inspector;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.jvm.JvmName;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

@StabilityInferred(
        parameters = 1
)
public final class FlagStore {
    public static final FlagStore INSTANCE = new FlagStore();
    private static final MutableStateFlow<Boolean> mutableFlag;
    public static final StateFlow<Boolean> flag;

    private FlagStore() {
    }

    @JvmName(
            name = "a"
    )
    public final StateFlow<Boolean> getFlag() {
        return flag;
    }

    public final void setFlag(boolean v) {
        // Writing the current value again does not notify collectors, since StateFlow ignores
        // equal values.
        mutableFlag.setValue(v);
    }

    static {
        mutableFlag = StateFlowKt.MutableStateFlow(false);
        flag = FlowKt.asStateFlow(mutableFlag);
    }
}
