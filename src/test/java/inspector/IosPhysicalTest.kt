/*
 * Runs a physical iPhone from stub folders that hold a tunnel_ip file, plus an sdk_port file for
 * the in-app SDK. One test starts the runner for the device, waits until it is active and done
 * launching, and then reads a screenshot and a hierarchy through it. The other launches the app,
 * waits for the SDK to answer Unauthorized, and expects IosDriverMode to offer pairing, pair, and
 * capture through the in-app session. Teardown stops the shared RunnerManager before it deletes
 * the folders.
 */
package inspector

import inspector.InspectorClient.Reachability
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IosPhysicalTest {
    private val udid = "IOS-PHY-DEV"
    private val bundle = "com.example.demo"

    @After
    fun tearDown() {
        RunnerManager.stopRunner()
        IosStubDevices.removeAll()
    }

    @Test
    fun theRunnerRunsOnTheDeviceBehindItsTunnel() = runBlocking {
        IosStubDevices.create(udid, kind = "device", files = arrayOf("tunnel_ip" to "127.0.0.2"))
        RunnerManager.startRunner(udid, true)
        assertTrue(IosStubDevices.await { RunnerManager.isRunnerActive && !RunnerManager.isLaunching() })
        assertEquals(390, RunnerManager.takeScreenshot()!!.width)
        val state = InspectorState()
        HierarchyCaptor(udid, true, bundle, state).captureHierarchy()
        assertEquals(listOf(bundle), state.appIds.value)
        assertEquals("Driver (3)", state.sourceLabel.value)
    }

    @Test
    fun pairAppRelaunchesTheAppWithItsTokenAndWaitsForTheSdk() = runBlocking {
        IosStubDevices.create(udid, kind = "device", files = arrayOf("tunnel_ip" to "127.0.0.2", "sdk_port" to "7756"))
        CommandRunner().run(emptyMap(), 10.seconds, "launch", udid, bundle)
        // Polls because the SDK comes up after the launch; an unpaired SDK answers Unauthorized,
        // which the pairing below must clear.
        assertTrue(IosStubDevices.await { InspectorClient(udid, bundle, usbAttached = true).checkStatus() == Reachability.Unauthorized })

        val state = InspectorState()
        val mode = IosDriverMode(true, bundle, state) { true }.apply { setDeviceId(udid) }
        mode.switchMode(RunnerKind.IN_APP_SDK)
        assertTrue("unpaired: the Pair button shows", state.isAccessibilityEnabled.value)

        mode.pairInAppSdk()
        // After pairing, the Pair button flag is expected to be cleared, with no warning left
        // behind.
        assertFalse(state.isAccessibilityEnabled.value)
        assertNull(state.warningMessage.value)
        IosScreenshotCapture(udid, true, state) {}.captureScreenshot(mode.getInAppSession())
        assertEquals(390, state.width.value)
    }
}
