/*
 * Builds the adb command prefix: the resolved adb executable path, followed by -s and the serial
 * when a serial is given.
 */
package inspector;

import ge.devtool.app.util.ProcessRunner;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AdbCommand {
    public static final List<String> adbCommand(String serial) {
        String adbPath = ProcessRunner.INSTANCE.resolveCommand("adb");
        return serial != null ? CollectionsKt.listOf(new String[]{adbPath, "-s", serial}) : CollectionsKt.listOf(adbPath);
    }
}
