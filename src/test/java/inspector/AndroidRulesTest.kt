/*
 * Checks the Android inspector's building blocks one at a time, without a controller, against
 * fixed inputs or AndroidStubDevices folders. The tests cover UiAutomatorDumper's order of
 * attempts and its error text, HierarchyParser on XML and SDK trees, ElementHitTester's pick among
 * overlapping nodes, ThrottleGate's doubling wait, and the two focused-package readers. Only the
 * dump and focus tests make device folders, and tearDown removes them.
 */
package inspector

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Android inspector rests on: dump order, parsing, hit test, throttle, focus. */
class AndroidRulesTest {
    @After
    fun tearDown() = AndroidStubDevices.removeAll()

    @Test
    fun uiAutomatorTriesNormalThenCompressedThenKillsAStaleProcessAndRetries() {
        // Setting uiautomator_fail to normal makes the normal dump fail, so the compressed
        // attempt's file is what comes back.
        val dir = AndroidStubDevices.create("AND-DUMP", "uiautomator_fail" to "normal", "window_dump_compressed.xml" to "<hierarchy/>")
        assertEquals("<hierarchy/>", UiAutomatorDumper("AND-DUMP").dump().xml)

        File(dir, "uiautomator_fail").delete()
        // A leftover app_process with pid 4321 is listed. The asserts expect the dumper to end it,
        // leaving ps.txt empty, and to return the normal dump.
        File(dir, "ps.txt").writeText("shell  4321  1  0 0 0 0 S app_process\n")
        assertEquals(AndroidStubDevices.XML, UiAutomatorDumper("AND-DUMP").dump().xml)
        assertEquals("", File(dir, "ps.txt").readText())

        // A dump that hangs without a word ends at its 10-second limit; the compressed one answers.
        File(dir, "uiautomator_hang").writeText("normal")
        val started = System.currentTimeMillis()
        assertEquals("<hierarchy/>", UiAutomatorDumper("AND-DUMP").dump().xml)
        // The 30-second bound leaves room for the hanging attempt's 10-second limit plus the
        // compressed attempt.
        assertTrue(System.currentTimeMillis() - started < 30_000)
        File(dir, "uiautomator_hang").delete()

        File(dir, "window_dump.xml").delete()
        File(dir, "window_dump_compressed.xml").delete()
        // With both dump files gone, every attempt fails. The result has empty XML and an error
        // that names the Normal and Compressed failures, joined by " | ".
        val failed = UiAutomatorDumper("AND-DUMP").dump()
        assertEquals("", failed.xml)
        assertTrue(failed.error!!.startsWith("Hierarchy dump failed. Normal: uiautomator dump failed (normal, exit=1)"))
        assertTrue(failed.error!!.contains(" | Compressed: "))
    }

    @Test
    fun parsesTheUiAutomatorXml() {
        val nodes = HierarchyParser.parseXml(AndroidStubDevices.XML)
        // The depths follow the nesting: the app frame is 0, the button and the ComposeView are 1,
        // the EditText inside the ComposeView is 2, and the systemui frame is 0.
        assertEquals(listOf(0, 1, 1, 2, 0), nodes.map { it.depth })
        val button = nodes[1]
        // The bounds text [100,200][500,300] is read as left, top, right, bottom.
        assertEquals(Bounds(100, 200, 500, 300), button.bounds)
        assertEquals("com.example.app:id/login", button.resourceId)
        assertTrue(button.clickable && button.enabled && !button.isCompose && button.testTag.isEmpty())
        // The EditText sits inside a ComposeView. The test expects it to count as Compose and its
        // resource-id, email, to become its testTag, while the button's testTag stays empty.
        val field = nodes[3]
        assertTrue(field.isCompose && field.isInputField && field.focused)
        assertEquals("email", field.testTag)
        assertEquals("Email", field.contentDesc)
        // The systemui frame's package, com.android.systemui, is expected to be left out.
        assertEquals(listOf("com.example.app"), FocusedPackageResolver.collectPackageNames(nodes))
    }

    @Test
    fun keepsTheOnScreenNodesOfAnSdkDump() {
        // TREE is decoded and parsed for a 1080x2400 screen. The Below text at Y 3000 is off
        // screen and is dropped.
        val flow = AppLayoutFlow(ElementTreeParser.parse(HierarchyDecoder.decode(AndroidStubDevices.TREE), 1080, 2400))
        assertEquals(listOf("Demo", "Log in"), HierarchyParser.onScreenNodes(flow).map { it.text })
    }

    @Test
    fun hitTestPicksTheSmallestThenDeepestNode() {
        val outer = InspectorNode(text = "outer", bounds = Bounds(0, 0, 100, 100))
        val inner = InspectorNode(text = "inner", bounds = Bounds(10, 10, 50, 50), depth = 1)
        val same = InspectorNode(text = "same", bounds = Bounds(10, 10, 50, 50), depth = 2)
        // At (20,20) all three nodes contain the point. Inner and same tie on the smallest area,
        // 40x40 against outer's 100x100, and same wins at depth 2 even though it is listed before
        // inner.
        assertEquals("same", ElementHitTester.hitTest(listOf(outer, same, inner), 20, 20)?.text)
        // At (60,60) the point is past inner's right edge at 50, so only outer is left.
        assertEquals("outer", ElementHitTester.hitTest(listOf(outer, inner), 60, 60)?.text)
        // X 100 is outer's right edge, and the test expects it to count as outside.
        assertNull(ElementHitTester.hitTest(listOf(outer, inner), 100, 5))
    }

    @Test
    fun throttleHoldsAFailedKeyAndDoublesItsWait() {
        // The first attempt holds the key for 150 ms, so it is free after 200 ms. The second
        // attempt doubles the wait to 300 ms, so it is still held 200 ms later. A null key is
        // never throttled, and reset frees all keys.
        val gate = ThrottleGate(baseMs = 150)
        gate.markAttempt("a")
        assertTrue(gate.isThrottled("a"))
        assertFalse(gate.isThrottled(null))
        Thread.sleep(200)
        assertFalse(gate.isThrottled("a"))
        gate.markAttempt("a")
        Thread.sleep(200)
        assertTrue(gate.isThrottled("a"))
        gate.reset()
        assertFalse(gate.isThrottled("a"))
    }

    @Test
    fun readsTheFocusedAppAndLeavesLaunchersOut() {
        assertEquals("com.example.app", FocusedPackageResolver.extractFocusedPackage("x\n" + AndroidStubDevices.FOCUS))
        // A focused window with no package/activity part, like StatusBar, gives null.
        assertNull(FocusedPackageResolver.extractFocusedPackage("  mCurrentFocus=Window{1 u0 StatusBar}\n"))
        AndroidStubDevices.create("AND-FOCUS")
        assertEquals("com.example.app", FocusedWindowCache("AND-FOCUS").getFocusedPackage())
        // A launcher in focus counts as no app, so getFocusedPackage returns null.
        AndroidStubDevices.create("AND-HOME", "dumpsys_window.txt" to
            "  mCurrentFocus=Window{9 u0 com.google.android.apps.nexuslauncher/.NexusLauncherActivity}\n")
        assertNull(FocusedWindowCache("AND-HOME").getFocusedPackage())
    }
}
