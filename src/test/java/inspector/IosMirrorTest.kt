/*
 * Checks mirroring of iOS simulators from stub device folders. With one simulator shut down and
 * one booted, the booted one is found, its screenshot lands in InspectorState, and the device info
 * gives its pixel size and name. A udid whose folder describes a physical device calls the
 * fallback callback and sets a status message instead. Teardown deletes every folder a test made.
 */
package inspector

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IosMirrorTest {
    @After
    fun tearDown() = IosStubDevices.removeAll()

    @Test
    fun mirrorsTheBootedSimulatorWithItsSizeAndName() = runBlocking {
        IosStubDevices.create("IOS-M-A", state = "Shutdown")
        IosStubDevices.create("IOS-M-B")
        assertEquals("IOS-M-B", IosDeviceInspector.findBootedSimulatorId())

        val state = InspectorState()
        // No udid is passed, so the capture must use the booted simulator found above; the empty
        // lambda is the fallback, which should not run here.
        IosScreenshotCapture(null, false, state) {}.captureScreenshot(null)
        assertNotNull(state.screenshot.value)
        assertEquals(390, state.width.value)
        // The stub screen is 130x260 points at scale 3, so the expected size is 390x780 pixels,
        // not the IosScreen(1, 1, null) passed in.
        assertEquals(IosScreen(390, 780, "iPhone Test"), IosDeviceInspector.fetchDeviceInfo(null, IosScreen(1, 1, null), true))
    }

    @Test
    fun aUdidThatIsNoSimulatorShowsThePhysicalDeviceMessage() = runBlocking {
        IosStubDevices.create("IOS-M-DEV", kind = "device")
        val state = InspectorState()
        var fellBack = false
        IosScreenshotCapture("IOS-M-DEV", false, state) { fellBack = true }.captureScreenshot(null)
        assertTrue(fellBack)
        assertTrue(state.statusMessage.value!!.contains("looks like a physical iPhone"))
    }
}
