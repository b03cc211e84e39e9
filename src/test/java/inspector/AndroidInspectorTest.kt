/*
 * Drives an InspectorController against Android device folders made by AndroidStubDevices and
 * checks what its state flows show: the mirrored screenshot and UI Automator nodes, hover and
 * selection, the SDK's connection and version, mismatch, fallback and pause. Each test builds its
 * folder, starts a controller through start, which also sets the driver kind, and polls with
 * await. tearDown shuts the controller down, removes the folders and puts the shared
 * DeviceStateHolder and FlagStore settings back, so a test that changed the interval, the fallback
 * or the flag does not pass them on to the next test.
 */
package inspector

import ge.devtool.app.model.DevicePlatform
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Android inspector's jobs through [InspectorController], on the adb and in-app SDK stand-ins. */
class AndroidInspectorTest {
    private var controller: InspectorController? = null

    /**
     * The driver kind goes to the shared DeviceStateHolder after the controller is built. The
     * controller is kept so that tearDown can shut it down even when an assertion fails.
     */
    private fun start(serial: String, bundle: String = "com.example.app", kind: DriverKind = DriverKind.IN_APP_SDK) =
        InspectorController(serial, DevicePlatform.ANDROID, false, bundle).also {
            DeviceStateHolder.setDriverKind(kind)
            controller = it
        }

    /**
     * Polls through IosStubDevices.await for up to 20 seconds and fails the test if the condition
     * never holds.
     */
    private fun await(condition: () -> Boolean) = assertTrue(IosStubDevices.await(20_000, condition))

    @After
    fun tearDown() {
        controller?.shutdown()
        AndroidStubDevices.removeAll()
        DeviceStateHolder.setDriverKind(DriverKind.IN_APP_SDK)
        DeviceStateHolder.setDriverAutoFallback(true)
        DeviceStateHolder.setInterval(2_000L)
        FlagStore.INSTANCE.setFlag(false)
    }

    @Test
    fun mirrorsTheScreenAndTheUiAutomatorTreeAndHighlightsUnderThePointer() {
        val dir = AndroidStubDevices.create("AND-MIRROR")
        // A 100 ms interval makes the capture loop turn fast enough for the awaits below.
        DeviceStateHolder.setInterval(100)
        val c = start("AND-MIRROR", kind = DriverKind.UIAUTOMATOR)
        c.startCapturing()
        // Five nodes, because the XML in AndroidStubDevices has five node elements.
        await { c.screenshot.value != null && c.nodes.value.size == 5 }
        assertEquals("UIAutomator", c.sourceLabel.value)
        assertEquals(listOf("com.example.app"), c.appIds.value)

        // Point (150, 250) is inside the Log in button's bounds [100,200][500,300], so the button
        // becomes both selected and hovered.
        c.moveNode(150, 250)
        assertEquals("Log in", c.selectedNode.value?.text)
        c.setSelectedNode(c.selectedNode.value)
        // Clearing drops the selection, but the asserts below expect the hovered node to stay.
        c.clearNodes()
        assertNull(c.selectedNode.value)
        assertEquals("Log in", c.hoveredNode.value?.text)

        // A failing screenshot shows its message and the loop goes on with the hierarchy.
        File(dir, "screen.png").delete()
        await { c.statusMessage.value?.startsWith("Screenshot: screencap failed") == true }
        File(dir, "window_dump.xml").writeText(AndroidStubDevices.XML.replace("Log in", "Sign in"))
        await { c.nodes.value.any { it.text == "Sign in" } }
    }

    @Test
    fun readsTheInAppSdkAndItsStateRetryingAnIncompleteDump() {
        // With layout_pending at 2 the SDK's dump is incomplete. The test expects the controller
        // to retry until the file counts down to 0 or is gone.
        val dir = AndroidStubDevices.create("AND-SDK", "sdk_version" to "1.1.0", "layout_pending" to "2")
        AndroidStubDevices.launch("AND-SDK")
        val c = start("AND-SDK")
        c.requestCaptureTick()
        await { c.sourceLabel.value == "In-app SDK (2)" }
        assertEquals("0", File(dir, "layout_pending").takeIf { it.exists() }?.readText()?.trim() ?: "0")
        // Only Demo and Log in are expected. The third element of TREE is at Y 3000, below the
        // 2400-pixel screen, which also gives the count 2 in the label.
        assertEquals(listOf("Demo", "Log in"), c.nodes.value.map { it.text })
        assertEquals(ConnectionState.CONNECTED, c.connectionState.value)
        assertEquals("in-app-sdk", c.connectedSdk.value)
        assertEquals("1.1.0", c.driverVersion.value)
        // The SDK reports 1.1.0 and the controller expects 1.2.0, so the SDK is flagged as
        // outdated.
        assertEquals("1.2.0", c.outdatedSdk.value?.expectedVersion())
        assertTrue(c.latencyStats.value!!.recentCount() >= 1)
        assertFalse(c.driverMismatch.value)
    }

    @Test
    fun theSdkStateFollowsTheFocusedAppWhenFocusMoves() {
        val dir = AndroidStubDevices.create("AND-FOCUS-SDK", "sdk_version" to "1.1.0")
        AndroidStubDevices.launch("AND-FOCUS-SDK")
        DeviceStateHolder.setInterval(100)
        // With an empty bundle, the controller reads the SDK of whichever app has focus.
        val c = start("AND-FOCUS-SDK", bundle = "")
        c.startCapturing()
        await { c.driverVersion.value == "1.1.0" }
        File(dir, "sdk_version").writeText("1.2.0")
        // Rewriting the focus line moves the focus to com.example.other, and the version read must
        // follow it to 1.2.0.
        File(dir, "dumpsys_window.txt").writeText(AndroidStubDevices.FOCUS.replace("com.example.app", "com.example.other"))
        await { c.driverVersion.value == "1.2.0" && c.connectionState.value == ConnectionState.CONNECTED }
    }

    @Test
    fun aSilentSdkOfTheGivenAppIsRestartedAndAnotherSdkShowsTheMismatch() {
        // The SDK is not launched and reports the name LegacyRuntime. The test expects the
        // controller to start com.example.app itself and then show a driver mismatch.
        AndroidStubDevices.create("AND-RESTART", "sdk_name" to "LegacyRuntime")
        val c = start("AND-RESTART")
        c.requestCaptureTick()
        await { c.sourceLabel.value == "Dev Scenario (2)" }
        assertTrue(File("stubs/devices/AND-RESTART/running_apps").readText().contains("com.example.app"))
        await { c.driverMismatch.value }
        assertEquals("LegacyRuntime", c.connectedSdk.value)
    }

    @Test
    fun theFocusedAppWithoutSdkFallsBackToUiAutomatorOrShowsNoScreen() {
        AndroidStubDevices.create("AND-FALLBACK")
        val c = start("AND-FALLBACK", bundle = "")
        c.requestCaptureTick()
        await { c.sourceLabel.value == "UIAutomator" }
        // With no bundle given, no app is started, so running_apps is absent or blank.
        assertTrue(File("stubs/devices/AND-FALLBACK/running_apps").let { !it.exists() || it.readText().isBlank() })

        // With auto fallback off, UI Automator is not tried, and a focused app without an SDK
        // leaves no nodes.
        DeviceStateHolder.setDriverAutoFallback(false)
        c.requestCaptureTick()
        await { c.statusMessage.value?.contains("has no screen to show") == true }
        assertTrue(c.nodes.value.isEmpty())
    }

    @Test
    fun aRunningUnitPausesTheMirrorWhilePauseIsOn() {
        val c = start("AND-PAUSE")
        // isPaused follows the FlagStore flag both ways. tearDown sets the flag back to false.
        FlagStore.INSTANCE.setFlag(true)
        await { c.isPaused.value }
        FlagStore.INSTANCE.setFlag(false)
        await { !c.isPaused.value }
    }
}
