/*
 * Drives RecordingPanel in a Compose test rule over demo sessions, and after each click waits on
 * the controller's state rather than on the UI. The first test removes, disables and renames
 * steps, then presses Stop and Accept, then records again and discards through a confirmation
 * dialog. The second starts a session that fails and checks the error, its details and a retry.
 */
package inspector

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The recorder panel on the demo session: step rows, Stop, Accept, Discard, and a start that fails. */
class RecorderPanelTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun rowsEditStepsThenStopAcceptAndDiscardAsksFirst() {
        val c = RecordingController.createSession("2.1", true, null)
        var exported: String? = null
        compose.setContent { RecordingPanel(c, onExport = { exported = it }) }
        compose.onNodeWithText("Record more").performClick()
        compose.waitUntil(10_000) { c.state.value.steps.size == 5 }
        // Removing the first demo step (the email tap) leaves four steps: Type, Tap login, See
        // Welcome and Tap Open.
        compose.onAllNodesWithText("Remove")[0].performClick()
        compose.waitUntil { c.state.value.steps.size == 4 }
        // The first toggle disables the Type step, which is now first.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil { !c.state.value.steps[0].enabled }
        // Rename at index 1 targets the login tap, which the export below must then start with.
        compose.onAllNodesWithText("Rename")[1].performClick()
        compose.onNodeWithTag("editor.record.step.name").performTextReplacement("Log in")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil { c.state.value.steps[1].text == "Log in" }

        compose.onNodeWithText("Stop").performClick()
        compose.waitUntil(5_000) { c.state.value.phase == RecordState.REVIEW }
        compose.onNodeWithText("Accept").performClick()
        compose.waitForIdle()
        // The disabled Type step is left out of the export, and Accept is expected to clear the
        // steps.
        assertFalse(exported!!.contains("demo@example.com"))
        assertTrue(exported!!.startsWith("# Log in\n- tapOn:\n    id: \"login\"\n"))
        assertTrue(c.state.value.steps.isEmpty())

        compose.onNodeWithText("Record more").performClick()
        compose.waitUntil(10_000) { c.state.value.steps.isNotEmpty() }
        compose.onNodeWithText("Discard").performClick()
        compose.onNodeWithText("Discard the recording?").assertExists()
        // Once the dialog opens, two nodes read Discard; the ancestor tag picks the dialog's
        // button.
        compose.onNode(hasText("Discard") and hasAnyAncestor(hasTestTag("editor.record.discardConfirm"))).performClick()
        compose.waitUntil { c.state.value.phase == RecordState.IDLE && c.state.value.steps.isEmpty() }
        c.shutdown()
    }

    @Test
    fun aFailedStartOffersTryAgainAndDetails() {
        // With false as its second argument, this demo session's start is expected to fail with
        // the message that the app isn't open.
        val c = RecordingController.createSession("2.1", false, null)
        compose.setContent { RecordingPanel(c, onExport = {}) }
        compose.onNodeWithText("Record more").performClick()
        compose.waitUntil(5_000) { c.state.value.connectFailed != null }
        compose.onNodeWithText("Couldn't reach the app").assertExists()
        compose.onNodeWithText("Details").performClick()
        compose.onNodeWithText("The demo app isn't open.").assertExists()
        compose.onNodeWithText("Try again").performClick()
        compose.waitForIdle()
        // Try again fails the same way, so the same message stays in connectFailed.
        assertEquals("The demo app isn't open.", c.state.value.connectFailed)
        c.shutdown()
    }
}
