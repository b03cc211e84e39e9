/*
 * Checks hierarchy capture when no XCUITest runner is active. With the runner stopped and the tool
 * cache cleared, HierarchyCaptor has to build the AX bridge tool, run it and parse its output into
 * three nodes. A second capture after ax_denied is written must show the accessibility message and
 * leave no nodes.
 */
package inspector

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IosAxBridgeTest {
    @After
    fun tearDown() = IosStubDevices.removeAll()

    @Test
    fun withoutAnActiveRunnerTheAxBridgeToolIsBuiltRunAndParsed() = runBlocking {
        val dir = IosStubDevices.create("IOS-AX-SIM")
        // Stopping the runner and clearing the cache force a fresh build before the capture, which
        // the canExecute check then confirms.
        RunnerManager.stopRunner()
        HierarchyToolCompiler.clearCache()
        val state = InspectorState()
        val captor = HierarchyCaptor("IOS-AX-SIM", false, "com.example.demo", state)
        captor.captureHierarchy()
        assertTrue(HierarchyToolCompiler.toolFile().canExecute())
        assertFalse(RunnerManager.isRunnerActive)
        assertEquals("AX Bridge (3)", state.sourceLabel.value)
        assertEquals(Bounds(30, 60, 180, 120), state.nodes.value.first { it.id == "login" }.bounds)

        File(dir, "ax_denied").writeText("")
        captor.captureHierarchy()
        assertTrue(state.statusMessage.value!!.startsWith("⚠️ Grant Accessibility"))
        assertTrue(state.nodes.value.isEmpty())
    }
}
