/*
 * Drives the settings popup and the node detail panel through Compose UI tests, asserting on both
 * the screen and DeviceStateHolder. The settings test seeds the store, clicks each choice, waits
 * for idle, then checks the new value and the matching on-screen state. The detail test selects a
 * built node on a fresh controller and reads its attributes and commands, including through the
 * system clipboard.
 */
package inspector

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** The settings popup writes the device-state store; the node detail panel shows its states. */
class UiChromeTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Captured when the test instance is built, which JUnit does once per test method, so it holds
     * the store as it was before this test ran.
     */
    private val before = DeviceStateHolder.state.value

    /**
     * DeviceStateHolder is a shared object, so changes must be rolled back or they would carry
     * into other tests.
     */
    @After
    fun restoreStore() = with(DeviceStateHolder) {
        setInterval(before.refreshIntervalMs)
        setPauseWhileRunning(before.pauseWhileRunning)
        setDriverKind(before.driverKind)
    }

    @Test
    fun settingsPopupChangesTheStoreAndShowsTheChoice() {
        // Each preset differs from what gets clicked below: 2s becomes 5s, pause true becomes
        // false, and IN_APP_SDK becomes UIAUTOMATOR, so every assertion proves a real change.
        DeviceStateHolder.setInterval(2_000L)
        DeviceStateHolder.setPauseWhileRunning(true)
        DeviceStateHolder.setDriverKind(DriverKind.IN_APP_SDK)
        compose.setContent { settingsLauncher() }
        compose.onNodeWithContentDescription("Inspector settings").performClick()

        compose.onNodeWithText("5s").performClick()
        // Lets the click's store update and recomposition settle before the value is read.
        compose.waitForIdle()
        assertEquals(5_000L, DeviceStateHolder.state.value.refreshIntervalMs)
        compose.onNodeWithText("5s").assertIsSelected()

        compose.onNodeWithText("Pause while a unit runs").assertIsOn().performClick()
        compose.waitForIdle()
        assertEquals(false, DeviceStateHolder.state.value.pauseWhileRunning)
        compose.onNodeWithText("Pause while a unit runs").assertIsOff()

        compose.onNodeWithText("UIAutomator").performClick()
        compose.waitForIdle()
        assertEquals(DriverKind.UIAUTOMATOR, DeviceStateHolder.state.value.driverKind)
        compose.onNodeWithText("adb shell uiautomator dump. Works with any app, slower.").assertIsDisplayed()
        // After switching to UIAutomator, only absence of this hint is checked, so its exact
        // wording beyond the substring does not matter.
        compose.onNodeWithText("UIAutomator while another app is in front", substring = true).assertDoesNotExist()
    }

    @Test
    fun nodeDetailShowsTheTipThenTheNodesAttributesAndCommands() {
        val controller = InspectorController()
        val inserted = mutableListOf<String>()
        compose.setContent { NodeDetailPanel(controller, onCommand = { inserted += it }) }
        compose.onNodeWithText("No element selected").assertIsDisplayed()
        compose.onNodeWithText("Compose tip").assertIsDisplayed()

        // Bounds (10,20)-(110,70) give width 110−10 = 100 and height 70−20 = 50, expected below as
        // 100 × 50.
        val node = InspectorNode(
            text = "Sign in", resourceId = "login", className = "android.widget.Button",
            bounds = Bounds(10, 20, 110, 70), clickable = true, isCompose = true,
        )
        controller.setSelectedNode(node)
        // The short name Button is expected on screen, not the full className.
        compose.onNodeWithText("Button").assertIsDisplayed()
        compose.onNodeWithText("[10,20][110,70]").assertExists()
        compose.onNodeWithText("100 × 50").assertExists()
        compose.onNodeWithText("✓ clickable").assertExists()
        compose.onNodeWithText("✕ focused").assertExists()
        compose.onNodeWithText("Recommended").assertExists()
        // resourceId login yields the recommended command tapOn · id=login.
        compose.onNodeWithText("tapOn · id=login").assertExists()

        // Several nodes can carry this text; the first is taken and is expected to act on
        // node.items.first().
        compose.onAllNodesWithTextFirst("Insert").performClick()
        assertEquals(node.items.first().value, inserted.single())
        compose.onAllNodesWithTextFirst("Copy").performClick()
        // Reads the real AWT system clipboard, so this step needs an environment that provides
        // one.
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor)
        assertEquals(node.items.first().value, clipboard)
        // Stops the controller created for this test.
        controller.shutdown()
    }

    /**
     * Takes index 0 of every node whose text matches; it fails if none match.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextFirst(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text))[0]
}
