/*
 * Starts the Python SDK script on a free port for a stub Android folder, where the dumpsys_window
 * file names the focused app. The test then records through the controller while it drives the
 * app's recorder over the HTTP /stub/recorder routes. It checks steps and drops, saving to the
 * device, pause and resume, a reconnect after the token briefly stops matching, and a play request
 * handed to the runner callback. Teardown kills the script and deletes the folder.
 */
package inspector

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Recording the focused app of an Android device on the stand-ins (`adb` and the in-app SDK with
 * its recorder), through [RecordingController.createForRunner] as the start makes it.
 */
class RecorderDeviceTest {
    /**
     * The process id keeps the serial distinct for each test process.
     */
    private val serial = "rec-${ProcessHandle.current().pid()}"
    private val folder = File("stubs/devices/$serial").apply { mkdirs() }
    /**
     * The OS reports this port free when the socket opens; closing the socket right away lets the
     * SDK script bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val sdk: Process

    init {
        File(folder, "dumpsys_window.txt").writeText("  mCurrentFocus=Window{42 u0 com.example.shop/com.example.shop.Main}\n")
        File(folder, "sdk_port").writeText("$port")
        // The token file holds DeviceTokens.tokenFor(serial); request sends the file's current
        // content in the X-DevScenario-Token header.
        File(folder, "token").writeText(DeviceTokens.tokenFor(serial))
        sdk = ProcessBuilder("python3", "stubs/sdk_server.py", folder.path, "--bundle", "com.example.shop").inheritIO().start()
        // Polls the recorder route until the script answers, so the test starts only once the SDK
        // is reachable.
        await("the SDK") { runCatching { request("GET", "/stub/recorder") }.isSuccess }
    }

    @After
    fun stop() {
        sdk.destroy()
        folder.deleteRecursively()
    }

    private fun request(method: String, route: String, body: String? = null): String {
        val http = URL("http://127.0.0.1:$port$route").openConnection() as HttpURLConnection
        http.requestMethod = method
        http.setRequestProperty("X-DevScenario-Token", File(folder, "token").readText())
        if (body != null) http.doOutput = true
        body?.let { http.outputStream.use { out -> out.write(it.toByteArray()) } }
        return http.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun device() = Json.parseToJsonElement(request("GET", "/stub/recorder")).jsonObject

    private fun act(action: String, body: String = "{}") = request("POST", "/stub/recorder/$action", body)

    private fun await(what: String, condition: () -> Boolean) =
        check(IosStubDevices.await(10_000, condition)) { "Timed out waiting for $what" }

    @Test
    fun recordsTheFocusedAppSavesStepsReconnectsAndPlaysOnRequest() {
        val runs = CopyOnWriteArrayList<Pair<String, () -> Unit>>()
        // The runner callback records each flow source together with its end callback and returns
        // an empty stop action.
        val c = RecordingController.createForRunner(serial) { source, onEnd -> runs += source to onEnd; {} }
        // Node 0 is the root, nodes 1 and 2 are two Buy buttons, and node 3 is a plain View.
        act("screen", """{"nodes":[{"type":8},{"text":"Buy","className":"android.widget.Button","depth":1},
            {"text":"Buy","className":"android.widget.Button","depth":1},{"className":"android.view.View","depth":1}]}""")
        c.record()
        assertEquals(RecordState.STARTING, c.state.value.phase)
        await("recording") { c.state.value.phase == RecordState.RECORDING }
        act("tap", """{"node":2}""")
        act("type", """{"text":"3"}""")
        act("tap", """{"node":3}""")
        // Tapping node 2, the second Buy, gives the label #2; the tap on the plain View is
        // expected to be counted as dropped and not become a step, which leaves two steps and
        // dropped 1.
        await("steps") { c.state.value.steps.size == 2 && c.state.value.dropped == 1L }
        assertEquals(listOf("Tap button \"Buy\" #2", "Type \"3\""), c.state.value.steps.map(StepLabels::label))
        // The escapes match the saved label Type "3" as it appears in the device's JSON text.
        await("saved on the device") { device()["steps"].toString().contains("\"label\":\"Type \\\"3\\\"\"") }

        act("pause")
        await("paused") { c.state.value.phase == RecordState.PAUSED }
        act("resume")
        await("resumed") { c.state.value.phase == RecordState.RECORDING }

        // The app stops answering this desktop for a moment: the recorder reconnects and reads on.
        val token = File(folder, "token").readText()
        File(folder, "token").writeText("someone-else")
        // For 700 ms the token no longer matches, so the controller's reads fail; once it is
        // restored, the reconnect must succeed and leave no error.
        Thread.sleep(700)
        File(folder, "token").writeText(token)
        act("tap", """{"node":1}""")
        await("a step after the reconnect") { c.state.value.steps.size == 3 }
        assertEquals(null, c.state.value.error)

        act("play")
        await("the run") { c.state.value.playing && runs.isNotEmpty() }
        // The source handed to the runner selects the second Buy by index 1.
        assertTrue(runs.single().first.contains("- tapOn:\n    text: \"Buy\"\n    index: 1\n"))
        // While the run goes, the device recorder reads paused; calling the end callback must
        // bring it back to recording.
        assertEquals("paused", device().getValue("status").jsonPrimitive.content)
        runs.single().second()
        await("resumed after the run") { !c.state.value.playing && device().getValue("status").jsonPrimitive.content == "recording" }

        act("end")
        await("review") { c.state.value.phase == RecordState.REVIEW }
        c.shutdown()
    }
}
