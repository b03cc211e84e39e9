/*
 * Covers the iOS runner lifecycle through the shared RunnerManager object, whose factory a test
 * may swap and teardown restores. The first test starts the runner for a stub simulator and reads
 * a hierarchy that lists the target app first and other running apps after it. It then injects
 * failures with a runner_broken file, expects only the third failure to surface, and finally
 * expects an empty result with a warning when no app is running. The other tests use FakeRunner to
 * spend the auto-restart budget and to drive a WdaSession gate through a boot and a refusal.
 */
package inspector

import ge.devtool.app.iosdriver.WdaGateBusyException
import java.io.File
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IosRunnerTest {
    /**
     * Captured at construction, so teardown can put the real factory back after a test swaps in a
     * fake.
     */
    private val defaultFactory = RunnerManager.runnerFactory

    @After
    fun tearDown() {
        RunnerManager.stopRunner()
        RunnerManager.runnerFactory = defaultFactory
        IosStubDevices.removeAll()
    }

    @Test
    fun hierarchyComesThroughTheRunnerForTheTargetAndRunningApps() = runBlocking {
        val dir = IosStubDevices.create("IOS-R-SIM")
        CommandRunner().run(emptyMap(), 10.seconds, "launch", "IOS-R-SIM", "com.other.app")
        RunnerManager.startRunner("IOS-R-SIM", false)
        assertTrue(IosStubDevices.await { RunnerManager.isRunnerActive && !RunnerManager.isLaunching() })
        // The stub runner is expected to report 1.0.0 as its endpoint state once launching ends.
        assertEquals("1.0.0", RunnerManager.endpointState.value)

        val state = InspectorState()
        HierarchyCaptor("IOS-R-SIM", false, "com.example.demo", state).captureHierarchy()
        assertEquals(listOf("com.example.demo", "com.other.app"), state.appIds.value)
        assertEquals("Driver (3)", state.sourceLabel.value)
        // The stub frame of login is 10,20 with size 50x20 points at scale 3, which gives left 30,
        // top 60, right (10+50)*3=180 and bottom (20+20)*3=120.
        assertEquals(Bounds(30, 60, 180, 120), state.nodes.value.first { it.id == "login" }.bounds)

        // Failures only log until the third, which the reporter surfaces; the runner stays up.
        File(dir, "runner_broken").writeText("")
        val captor = HierarchyCaptor("IOS-R-SIM", false, "com.example.demo", state)
        repeat(2) { captor.captureHierarchy() }
        assertNull(state.statusMessage.value)
        captor.captureHierarchy()
        assertTrue(state.statusMessage.value!!.startsWith("⚠️ Driver stopped responding (3 failures)"))

        // No app to ask for: zero elements and the banner that says so.
        File(dir, "runner_broken").delete()
        CommandRunner().run(emptyMap(), 10.seconds, "terminate", "IOS-R-SIM", "com.other.app")
        HierarchyCaptor("IOS-R-SIM", false, "", state).captureHierarchy()
        assertEquals("Driver (0)", state.sourceLabel.value)
        assertTrue(state.warningMessage.value!!.contains("no foreground app detected"))
    }

    private class FakeRunner : WdaRunner {
        @Volatile var starts = 0
        @Volatile var ended: String? = null
        override fun start(udid: String) { starts++; ended = null }
        override fun stop() {}
        override fun failure() = ended
    }

    @Test
    fun autoRestartsStopWhenTheBudgetIsSpentAndTheReporterSaysSo() {
        val runner = FakeRunner()
        RunnerManager.runnerFactory = { runner }
        RunnerManager.startRunner("IOS-R-FAKE", false)
        // One initial start plus three auto-restarts makes four starts, so the fourth autoRestart
        // call is expected to go over the budget and start nothing.
        repeat(4) {
            assertTrue(IosStubDevices.await { RunnerManager.isRunnerActive && !RunnerManager.isBusy && !RunnerManager.isLaunching() })
            RunnerManager.autoRestart()
        }
        assertEquals(4, runner.starts)
        val state = InspectorState()
        // Once the budget is spent, reportStatus is expected to return true and set a message that
        // names the three attempts.
        assertTrue(HierarchyStatusReporter(false, state).reportStatus())
        assertTrue(state.statusMessage.value!!.contains("after 3 auto-restart attempts"))
    }

    @Test
    fun theGateBootsAnEndedRunnerAndABusyChannelRefuses() {
        val runner = FakeRunner().apply { ended = "exited" }
        var boots = 0
        // The boot lambda counts boots and restarts the fake, which clears ended; the runner
        // starts out ended, so the first runInGate must boot it exactly once.
        val session = WdaSession("IOS-R-GATE", runner, { RequestChannels.channelOf("IOS-R-GATE") }) { boots++; runner.start("IOS-R-GATE") }
        assertEquals("ok", session.runInGate { "ok" })
        assertEquals(1, boots)

        val channel = RequestChannels.channelOf("IOS-R-GATE")
        // The holder keeps a HIERARCHY request in the channel for 700 ms. After 150 ms, a
        // SCREENSHOT request allowed only 100 ms is refused, and the channel is expected to be
        // marked closed, so runInGate is refused too until the holder returns.
        val holder = thread { channel.request(RequestKind.HIERARCHY, 5_000, RequestPolicy.STANDARD) { Thread.sleep(700) } }
        Thread.sleep(150)
        assertThrows(WdaGateBusyException::class.java) { channel.request(RequestKind.SCREENSHOT, 100, RequestPolicy.STANDARD) {} }
        assertTrue(channel.isClosed)
        assertThrows(WdaGateBusyException::class.java) { session.runInGate { "late" } }
        holder.join()
        assertFalse(channel.isClosed)
    }
}
