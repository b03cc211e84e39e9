package inspector

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import ge.devtool.app.model.DevicePlatform
import kotlin.concurrent.thread

/**
 * The start's options: the device serial (or simulator udid), the platform, whether the iOS
 * device is physical, the target bundle id or package, and the recorder's demo session in place
 * of a device's.
 */
data class StartOptions(
    val serial: String? = null,
    val platform: DevicePlatform = DevicePlatform.ANDROID,
    val physicalIos: Boolean = false,
    val bundleId: String = "",
    val demo: Boolean = false,
)

/** Reads `--serial S`, `--platform android|ios`, `--physical`, `--bundle ID` and `--demo`. */
fun parseStartOptions(args: Array<String>): StartOptions {
    var options = StartOptions()
    var i = 0
    while (i < args.size) {
        // Calling this moves i onto the value, so the i++ below steps past it. A flag given last
        // fails with its own name.
        val value = { args.getOrElse(++i) { error("${args[i - 1]} needs a value") } }
        // Unknown flags and unknown platform names end the start with an error. When a flag is
        // repeated, the last one wins.
        options = when (args[i]) {
            "--serial" -> options.copy(serial = value())
            "--platform" -> options.copy(platform = DevicePlatform.valueOf(value().uppercase()))
            "--physical" -> options.copy(physicalIos = true)
            "--bundle" -> options.copy(bundleId = value())
            "--demo" -> options.copy(demo = true)
            else -> error("Unknown argument ${args[i]}")
        }
        i++
    }
    return options
}

/**
 * What the host does with a unit run the recorder asks for: the steps go to standard output, and
 * [FlagStore]'s flag stays set while the run lasts, as it does while the host runs a unit. One run
 * at a time: a second one is refused.
 */
fun hostStepRunner(runMillis: Long = 1_500L): (String, () -> Unit) -> (() -> Unit)? = { steps, onDone ->
    if (FlagStore.flag.value) {
        // While a run holds the flag, the request is refused with null, not queued.
        null
    } else {
        // Set before the thread starts, so a request made right after is refused.
        FlagStore.INSTANCE.setFlag(true)
        println("RUN:\n$steps")
        val run = thread(isDaemon = true) {
            try {
                // The cancel handle interrupts this wait; the flag is still cleared and onDone
                // still called.
                Thread.sleep(runMillis)
            } catch (_: InterruptedException) {
            }
            FlagStore.INSTANCE.setFlag(false)
            onDone()
        }
        // Cancelling only cuts the wait short; the steps are already printed.
        val cancel: () -> Unit = { run.interrupt() }
        cancel
    }
}

/** The recorder for the start's options: the demo session, the device's focused app, or none. */
fun startRecorder(options: StartOptions): RecordingController? = when {
    // The demo session takes precedence over any serial or platform.
    options.demo -> RecordingController.createSession("1.0", true, hostStepRunner())
    // Only an Android serial gets a device recorder; iOS or no serial gets none.
    options.serial != null && options.platform == DevicePlatform.ANDROID ->
        RecordingController.createForRunner(options.serial, hostStepRunner())
    else -> null
}

/** The window's content: the inspector panel and, beside it, the recorder panel. */
@Composable
fun InspectorWindowContent(options: StartOptions, onClose: () -> Unit) {
    // Keyed on the options, so a recorder is made again only when they change.
    val recorder = remember(options) { startRecorder(options) }
    Row(modifier = Modifier.fillMaxSize()) {
        InspectorPanel(
            serial = options.serial,
            onCommand = { command -> println("INSERT: $command") },
            onClose = onClose,
            modifier = Modifier.weight(1f),
            platform = options.platform,
            isPhysicalIos = options.physicalIos,
            bundleId = options.bundleId,
        )
        // Without a recorder, the inspector panel takes the whole width.
        if (recorder != null) {
            RecordingPanel(
                controller = recorder,
                onExport = { flow -> println("EXPORT:\n$flow") },
                modifier = Modifier.width(360.dp).fillMaxHeight(),
            )
        }
    }
}

fun main(args: Array<String>) {
    val options = parseStartOptions(args)
    // Connected here means only that a serial was given; no device is checked.
    DeviceStateHolder.setConnected(options.serial != null)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Device inspector",
            state = rememberWindowState(width = 1280.dp, height = 860.dp),
        ) {
            InspectorWindowContent(options, onClose = ::exitApplication)
        }
    }
}
