/*
 * Checks how start options parsed from command-line flags shape the inspector window. With no
 * serial it shows a waiting view and no recorder. A given serial, or the demo flag, brings up the
 * recorder control tagged editor.record.
 */
package inspector

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import ge.devtool.app.model.DevicePlatform

class StartTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun withNoDeviceTheWindowShowsTheWaitingViewAndNoRecorder() {
        // An empty argument array names no device, so startRecorder yields null and the window has
        // nothing to attach to.
        val options = parseStartOptions(emptyArray())
        assertNull(startRecorder(options))
        compose.setContent { InspectorWindowContent(options, onClose = {}) }
        compose.onNodeWithText("Waiting for a device").assertIsDisplayed()
        compose.onNodeWithTag("editor.record").assertDoesNotExist()
    }

    @Test
    fun aDeviceOnTheStandInsGetsTheInspectorAndTheRecorderOnItsApp() {
        // The serial created here, start-1, must match the one passed as --serial below.
        AndroidStubDevices.create("start-1")
        try {
            compose.setContent { InspectorWindowContent(parseStartOptions(arrayOf("--serial", "start-1")), onClose = {}) }
            compose.onNodeWithText("Waiting for a device").assertDoesNotExist()
            compose.onNodeWithTag("editor.record").assertIsDisplayed()
            // Device content arrives asynchronously, so this polls up to 15 seconds until any text
            // containing UIAutomator appears.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("UIAutomator", substring = true).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Runs even when an assertion fails, so devices created here never leak into later
            // tests.
            AndroidStubDevices.removeAll()
        }
    }

    @Test
    fun theDemoSessionPutsTheRecorderBesideTheInspector() {
        val options = parseStartOptions(arrayOf("--platform", "ios", "--serial", "sim-1", "--bundle", "com.example.app", "--demo"))
        // --platform ios maps to DevicePlatform.IOS and --demo sets the last field true; the third
        // field stays false because no flag for it is passed.
        assertEquals(StartOptions("sim-1", DevicePlatform.IOS, false, "com.example.app", true), options)
        // The serial is cleared, so the recorder's presence must come from the demo flag alone.
        compose.setContent { InspectorWindowContent(options.copy(serial = null), onClose = {}) }
        compose.onNodeWithTag("editor.record").assertIsDisplayed()
    }
}
