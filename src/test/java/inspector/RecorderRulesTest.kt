/*
 * Tests RecordingController against ScriptedApp, an in-memory Recording that serves pages of
 * events on recording/events and logs every request. Each test can therefore assert both the
 * controller's state and what it sent. Tests poll with their own 10-second await, and some sleep
 * 600 ms before they check that no further request followed. The last test needs no app: it checks
 * FlowStepFinder selector matching and StepApplier on a fixed layout.
 */
package inspector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/** The recorder's rules, on a scripted app: events to steps, ids, status, reconnect, saves, refusals, matching. */
class RecorderRulesTest {
    /** An app that answers reads from [pages] (JSON text, one per read, then nothing new) and notes every request. */
    private class ScriptedApp(vararg pages: String, val failAfter: Int = Int.MAX_VALUE, val failSaves: Int = 0) : Recording {
        /**
         * Each events read takes one page; next appends pages while the controller polls, under
         * the same lock as sendRequest.
         */
        val pages = ArrayDeque(pages.toList())
        /**
         * A copy-on-write list, so bodies can read it from the test thread while the controller's
         * requests append to it.
         */
        val requests = CopyOnWriteArrayList<Pair<String, JsonElement?>>()
        /**
         * The last status served; a page without one keeps it, so empty reads repeat the current
         * status.
         */
        var status = "recording"
        /**
         * Counts recording/steps calls; the first failSaves of them throw.
         */
        private var saves = 0

        @Synchronized
        override fun sendRequest(route: String, body: JsonElement?): JsonElement {
            requests += route to body
            // The check is made before the increment, so with failSaves = 1 call 0 throws and
            // every later call passes.
            if (route == "recording/steps" && saves++ < failSaves) error("save refused")
            if (route != "recording/events") return JsonObject(emptyMap())
            // The count includes this request, so with failAfter = 1 the first events read
            // succeeds and the second throws, and with 0 even the first one throws.
            if (requests.count { it.first == route } > failAfter) error("connection lost")
            val page = pages.removeFirstOrNull()?.let { Json.parseToJsonElement(it).jsonObject }
            status = (page?.get("status") as? JsonPrimitive)?.content ?: status
            // With no page left, the reply carries no events and dropped 0, and keeps the status.
            return Json.parseToJsonElement("""{"status":"$status","events":${page?.get("events") ?: "[]"},"dropped":${page?.get("dropped") ?: 0}}""")
        }

        @Synchronized
        fun next(page: String) = pages.addLast(page)

        fun bodies(route: String) = requests.filter { it.first == route }.map { it.second }
    }

    /**
     * Each controller gets its own scope on Dispatchers.Default, where SupervisorJob keeps one
     * failed child from cancelling the others. The first provider always returns app, and connect
     * is a separate provider that also defaults to app.
     */
    private fun controller(app: Recording, connect: () -> Recording = { app }, runner: ((String, () -> Unit) -> (() -> Unit)?)? = null) =
        RecordingController(CoroutineScope(SupervisorJob() + Dispatchers.Default), { app }, connect, runner)

    /**
     * Checks the deadline before each 20 ms sleep and fails through check with the name of what
     * was awaited.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Builds a tap event at the given position whose selector matches the given text.
     */
    private fun tap(position: Int, text: String) = """{"position":$position,"kind":"tap","selector":{"text":"$text"}}"""

    @Test
    fun eventsBecomeStepsInOrderWithStableIdsAndDeviceEdits() {
        // Step ids count new steps, not positions. A gets 1, B gets 2 and the input h gets 3; the
        // next input hi is expected to update step 3 in place, and C gets 4. Rename and remove
        // target ids 1 and 2, which leaves the ids 1, 3, 4.
        val app = ScriptedApp(
            """{"events":[${tap(1, "A")},${tap(2, "B")},{"position":3,"kind":"input","text":"h"},{"position":4,"kind":"input","text":"hi"}]}""",
            """{"events":[{"position":5,"kind":"rename","target":1,"text":"First"},{"position":6,"kind":"remove","target":2},${tap(7, "C")}],"dropped":2}""",
        )
        val c = controller(app)
        c.record()
        await("steps") { c.state.value.steps.size == 3 && c.state.value.steps.last().selector?.text == "C" }
        val steps = c.state.value.steps
        assertEquals(listOf(1L, 3L, 4L), steps.map { it.id })
        assertEquals(listOf("First", "Type \"hi\"", "Tap \"C\""), steps.map(StepLabels::label))
        assertEquals(2L, c.state.value.dropped)
        await("cursor") { app.bodies("recording/events").size > 3 }
        val cursors = app.bodies("recording/events").map { it!!.jsonObject.getValue("after").jsonPrimitive.long }
        // Each read sends the last position seen as after: 0 at first, 4 after page one, and then
        // 7 again, since the reads after it bring nothing new.
        assertEquals(listOf(0L, 4L, 7L, 7L), cursors.take(4))
    }

    @Test
    fun deviceStatusShowsAsPhase() {
        val app = ScriptedApp("""{"status":"paused"}""")
        val c = controller(app)
        c.record()
        await("paused") { c.state.value.phase == RecordState.PAUSED }
        app.next("""{"status":"recording"}""")
        await("recording") { c.state.value.phase == RecordState.RECORDING }
        app.next("""{"status":"ended"}""")
        // The ended status is expected to move the phase to REVIEW and stop further reads.
        await("review") { c.state.value.phase == RecordState.REVIEW }
        val reads = app.bodies("recording/events").size
        Thread.sleep(600)
        assertEquals("an ended recording is not read again", reads, app.bodies("recording/events").size)
    }

    @Test
    fun lostConnectionReconnectsAndReadsOnElseShowsTheError() {
        val first = ScriptedApp("""{"events":[${tap(1, "A")}]}""", failAfter = 1)
        val second = ScriptedApp("""{"events":[${tap(2, "B")}]}""")
        val c = controller(first, connect = { second })
        c.record()
        await("steps after reconnect") { c.state.value.steps.size == 2 }
        // The reconnected app's first read continues after position 1, where A was, rather than
        // starting over at 0.
        assertEquals(1L, second.bodies("recording/events").first()!!.jsonObject.getValue("after").jsonPrimitive.long)

        // Reads fail at once and connecting again throws, so the controller must give up with an
        // error that starts with Lost the connection and return to IDLE.
        val lost = controller(ScriptedApp(failAfter = 0), connect = { error("gone") })
        lost.record()
        await("error") { lost.state.value.error != null }
        assertTrue(lost.state.value.error!!.startsWith("Lost the connection"))
        assertEquals(RecordState.IDLE, lost.state.value.phase)
    }

    @Test
    fun stepsAreSavedOnlyWhenIdLabelOrNoteChangeAndRetriedAfterAFailure() {
        // With failSaves = 1, the save after tap A is refused and expected to be retried, which
        // makes two save requests.
        val app = ScriptedApp("""{"events":[${tap(1, "A")}]}""", failSaves = 1)
        val c = controller(app)
        c.record()
        await("saved") { app.bodies("recording/steps").size == 2 }
        Thread.sleep(600)
        assertEquals(2, app.bodies("recording/steps").size)
        // Toggling enabled changes none of id, label or note, so no save is expected to follow.
        c.toggleEvent(1)
        Thread.sleep(600)
        assertEquals("a toggle changes no saved field", 2, app.bodies("recording/steps").size)
        c.renameEvent(1, "Open it")
        // A rename changes the label, so a third save carrying the new label is expected.
        await("saved rename") { app.bodies("recording/steps").size == 3 }
        assertTrue(app.bodies("recording/steps").last().toString().contains("\"label\":\"Open it\""))
    }

    @Test
    fun playIsRefusedWithoutRunnerOrStepsOrWhenAnotherRunGoes() {
        // A play event at position 2, read after the tap at position 1.
        val play = """{"events":[{"position":2,"kind":"play"}]}"""
        val noRunner = ScriptedApp("""{"events":[${tap(1, "A")}]}""", play)
        controller(noRunner).record()
        // With no runner, the play is refused, but the controller still posts to recording/play so
        // that the device can go on.
        await("resumed") { noRunner.bodies("recording/play").isNotEmpty() }

        val noSteps = ScriptedApp(play)
        val calls = mutableListOf<String>()
        // With no steps, the runner must not be called, and recording/play is still posted.
        controller(noSteps, runner = { source, _ -> calls += source; {} }).record()
        await("resumed without steps") { noSteps.bodies("recording/play").isNotEmpty() }
        assertTrue(calls.isEmpty())

        val busy = ScriptedApp("""{"events":[${tap(1, "A")}]}""", play)
        // A runner that returns null refuses the run; the controller is expected to set a
        // playNote, stay not playing, and post the same note to recording/play.
        val c = controller(busy, runner = { _, _ -> null })
        c.record()
        await("note") { c.state.value.playNote != null }
        assertEquals(false, c.state.value.playing)
        assertEquals(c.state.value.playNote, busy.bodies("recording/play").single()!!.jsonObject.getValue("note").jsonPrimitive.content)
    }

    @Test
    fun selectorsMatchWithTheirIndexAndStateFilters() {
        // A root of type 8, two Open buttons of type 9 at depth 1 where the second is checked, and
        // an Open of type 32 at depth 2 under that checked button.
        val flow = AppLayoutFlow(
            listOf(
                InspectorNode(type = 8),
                InspectorNode(text = "Open", type = 9, depth = 1, accessibilityText = "inbox"),
                InspectorNode(text = "Open", type = 9, depth = 1, checked = true),
                InspectorNode(text = "Open", type = 32, depth = 2),
            ),
        )
        val finder = FlowStepFinder()
        val open = NodeSelector(text = "Open")
        // All three Open nodes match. The index picks among them from zero, so 1 gives node 2 and
        // 3 is past the end and matches nothing, while -4 is expected to give node 1.
        assertEquals(listOf(1, 2, 3), finder.findMatchingIndices(flow, open, "tapOn"))
        assertEquals(listOf(2), finder.findMatchingIndices(flow, open.copy(index = 1), "tapOn"))
        assertEquals(listOf(1), finder.findMatchingIndices(flow, open.copy(index = -4), "tapOn"))
        assertEquals(emptyList<Int>(), finder.findMatchingIndices(flow, open.copy(index = 3), "tapOn"))
        assertEquals(listOf(2), finder.findMatchingIndices(flow, open.copy(checked = true), "tapOn"))
        // childOf with checked = true keeps only the Open nested under the checked button, node 3.
        assertEquals(listOf(3), finder.findMatchingIndices(flow, open.copy(childOf = NodeSelector(checked = true)), "tapOn"))
        assertEquals(listOf(1), finder.findMatchingIndices(flow, NodeSelector(accessibilityText = "inbox"), "tapOn"))
        // Node 3, of type 32, is expected to be labelled element.
        assertEquals("element", finder.getNodeLabel(flow, 3))

        // A recorded tap on the second of three matching buttons keeps index 1; a selector that misses gets a note.
        val tap = StepEvent(1, StepEvent.Kind.TAP, selector = open, flow = flow, node = 2)
        // Node 2 is the second of three matches, so the recorded selector gets index 1 and the
        // label gets #2.
        val step = StepApplier.apply(emptyList(), tap, finder).single()
        assertEquals(1, step.selector?.index)
        assertEquals("Tap button \"Open\" #2", StepLabels.label(step))
        // No node in the flow reads Close, so the step is expected to carry a note and no index.
        val missed = StepApplier.apply(emptyList(), tap.copy(selector = NodeSelector(text = "Close")), DefaultStepResolver).single()
        assertTrue(missed.note.isNotEmpty())
        assertNull(missed.selector?.index)
    }
}
