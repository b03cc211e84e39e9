/*
 * Runs the demo session from RecordingController.createSession through two record rounds and polls
 * its state, because phases and steps change after the calls return. Step ids keep counting across
 * rounds, from 1 to 10, and the export writes each step as a comment line with its label, followed
 * by its command.
 */
package inspector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The demo session as the start makes it: records, stops, records more and accepts without a device. */
class RecorderDemoTest {
    /**
     * Fails with the name of the awaited condition if it does not hold within 10 seconds.
     */
    private fun await(what: String, condition: () -> Boolean) =
        check(IosStubDevices.await(10_000, condition)) { "Timed out waiting for $what" }

    @Test
    fun demoSessionRecordsStopsRecordsMoreAndExports() {
        val c = RecordingController.createSession("2.1", true, null)
        c.record()
        assertEquals(RecordState.STARTING, c.state.value.phase)
        await("demo steps") { c.state.value.steps.size == 5 }
        assertEquals(RecordState.RECORDING, c.state.value.phase)
        assertEquals(
            listOf("Tap text field \"email\"", "Type \"demo@example.com\"", "Tap button \"login\"", "See text \"Welcome\"", "Tap button \"Open\" #2"),
            c.state.value.steps.map(StepLabels::label),
        )
        c.stopRecording()
        await("review") { c.state.value.phase == RecordState.REVIEW }
        c.record()
        await("more steps") { c.state.value.steps.size == 10 }
        assertEquals((1L..10L).toList(), c.state.value.steps.map { it.id })
        c.stopRecording()
        await("review again") { c.state.value.phase == RecordState.REVIEW }
        assertTrue(c.exportSteps().startsWith("# Tap text field \"email\"\n- tapOn:\n    id: \"email\"\n# Type \"demo@example.com\"\n- inputText: \"demo@example.com\"\n"))
        // The label's #2 becomes index 1 in the export: labels count matches from one, and the
        // index counts them from zero.
        assertTrue(c.exportSteps().contains("- tapOn:\n    text: \"Open\"\n    index: 1\n"))
        c.shutdown()
    }
}
