/*
 * Checks two settings held in DeviceStateHolder: splitting grouped cells in the parsed element
 * tree, and keeping the runner running when the device is reported unavailable. Teardown resets
 * both settings, stops the runner and restores the factory, because all of these live in shared
 * objects.
 */
package inspector

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IosSettingsTest {
    private val defaultFactory = RunnerManager.runnerFactory

    @After
    fun tearDown() {
        DeviceStateHolder.setSplitGroupedCells(false)
        DeviceStateHolder.setKeepRunnerRunning(false)
        RunnerManager.stopRunner()
        RunnerManager.runnerFactory = defaultFactory
    }

    @Test
    fun splitGroupedCellsListsACellsChildrenAsNodesOfTheirOwn() {
        val tree = HierarchyDecoder.decode("""{"value":{"elementType":2,"frame":{"X":0,"Y":0,"Width":100,"Height":200},
            "children":[{"elementType":75,"frame":{"X":0,"Y":10,"Width":100,"Height":40},"children":[
            {"elementType":48,"label":"Title","frame":{"X":5,"Y":12,"Width":50,"Height":10}},
            {"elementType":48,"label":"Subtitle","frame":{"X":5,"Y":30,"Width":50,"Height":10}}]}]}}""")
        // The 100x200 point tree is parsed onto 300x600 pixels, a factor of 3. The cell frame at Y
        // 10 with height 40 becomes top 30 and bottom (10+40)*3=150 across the full width, and
        // while grouped, its two labels merge into "Title, Subtitle".
        val grouped = ElementTreeParser.parse(tree, 300, 600)
        assertEquals(listOf("", "Title, Subtitle"), grouped.map { it.text })
        assertEquals(Bounds(0, 30, 300, 150), grouped[1].bounds)
        DeviceStateHolder.setSplitGroupedCells(true)
        // When split, the cell keeps an empty text and each label becomes a node of its own, which
        // makes four nodes.
        assertEquals(listOf("", "", "Title", "Subtitle"), ElementTreeParser.parse(tree, 300, 600).map { it.text })
    }

    @Test
    fun theRunnerKindStartsTheRunnerAndKeepRunningHoldsItOnClose() = runBlocking {
        var stops = 0
        RunnerManager.runnerFactory = {
            object : WdaRunner {
                override fun start(udid: String) {}
                override fun stop() { stops++ }
                override fun failure(): String? = null
            }
        }
        // Switching to XCUITEST is expected to start the runner through the swapped factory, whose
        // stop only counts calls.
        IosDriverMode(false, "com.example.demo", InspectorState()).apply { setDeviceId("IOS-SET") }.switchMode(RunnerKind.XCUITEST)
        assertTrue(IosStubDevices.await { RunnerManager.isRunnerActive })

        DeviceStateHolder.setKeepRunnerRunning(true)
        // With keep-running on, stopIfDeviceUnavailable leaves the runner up; once it is off, the
        // same call stops it exactly once.
        RunnerManager.stopIfDeviceUnavailable()
        assertEquals(0, stops)
        assertTrue(RunnerManager.isRunnerActive)
        DeviceStateHolder.setKeepRunnerRunning(false)
        RunnerManager.stopIfDeviceUnavailable()
        assertEquals(1, stops)
        assertFalse(RunnerManager.isRunnerActive)
    }
}
