package inspector

import inspector.AppProbe.ProbeResult
import ge.devtool.app.util.ProcessRunner
import inspector.InspectorClient.Reachability
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IosInAppSdkTest {
    private val udid = "IOS-SDK-SIM"
    private val bundle = "com.example.demo"

    @After
    fun tearDown() {
        RunnerManager.stopRunner()
        IosStubDevices.removeAll()
    }

    /**
     * Launches the bundle with a 10-second limit, first ending any copy already running, using the
     * environment LaunchEnvironment gives for this udid.
     */
    private fun launchApp() =
        CommandRunner().run(LaunchEnvironment.environmentFor(udid), 10.seconds, "launch", "--terminate-running-process", udid, bundle)

    @Test
    fun theSdkIsUsedWhileItAnswersThenLeftForTheRunnerAndRecovered() = runBlocking {
        // Each test gets its own free SDK port.
        IosStubDevices.create(udid, files = arrayOf("sdk_port" to IosStubDevices.freePort().toString()))
        launchApp()
        val state = InspectorState()
        val mode = IosDriverMode(false, bundle, state).apply { setDeviceId(udid) }
        val frame = ScreenshotCapture(IosScreenshotCapture(udid, false, state) {}, HierarchyCaptor(udid, false, bundle, state), false, state)
        assertTrue(IosStubDevices.await { InspectorClient(udid, bundle).checkStatus() is Reachability.Reachable })
        mode.switchMode(RunnerKind.IN_APP_SDK)
        val session = mode.getInAppSession()!!
        assertTrue(frame.captureScreenshot(session))
        assertEquals("In-app SDK (3)", state.sourceLabel.value)

        CommandRunner().run(emptyMap(), 10.seconds, "terminate", udid, bundle)
        // With the app ended, capture fails. Reporting the SDK as stopped drops the session, and
        // the runner then comes up.
        assertFalse(frame.captureScreenshot(session))
        mode.reportInAppSdkStopped()
        assertNull(mode.getInAppSession())
        assertTrue(IosStubDevices.await { RunnerManager.isRunnerActive })
        mode.checkInAppSdk(reachable = false)
        assertNull("an unreachable SDK is not promoted", mode.getInAppSession())

        launchApp()
        // The first recovery falls inside the throttle, so it restores nothing. After 5.1 seconds
        // the second recovery brings back the very same session object.
        mode.recoverInAppSdk()
        assertNull("a recovery waits out the throttle", mode.getInAppSession())
        Thread.sleep(5_100)
        mode.recoverInAppSdk()
        assertTrue(mode.getInAppSession() === session)
    }

    @Test
    fun withAutoFallbackOffASilentSdkRelaunchesTheAppWithItsToken() = runBlocking {
        IosStubDevices.create(udid, files = arrayOf("sdk_port" to IosStubDevices.freePort().toString()))
        // The trailing lambda answers false. The test expects the silent SDK to get the app
        // relaunched until the session answers.
        val mode = IosDriverMode(false, bundle, InspectorState()) { false }.apply { setDeviceId(udid) }
        mode.switchMode(RunnerKind.IN_APP_SDK)
        assertTrue(IosStubDevices.await { mode.getInAppSession()!!.checkStatus() is Reachability.Reachable })
    }

    @Test
    fun onAnAndroidSerialTheSdkIsFoundThroughAdbForward() {
        val port = IosStubDevices.freePort()
        // The folder is of the android kind, with its token from DeviceTokens. The SDK counts as
        // found when the reachable endpoint's port equals the port written here.
        IosStubDevices.create("IOS-SDK-ANDROID", "android", files = arrayOf("sdk_port" to "$port", "token" to DeviceTokens.tokenFor("IOS-SDK-ANDROID")))
        ProcessRunner.run(listOf("adb", "-s", "IOS-SDK-ANDROID", "shell", "monkey", "-p", bundle, "-c", "android.intent.category.LAUNCHER", "1")).getOrThrow()
        assertTrue(IosStubDevices.await { (InspectorClient("IOS-SDK-ANDROID", bundle).checkStatus() as? Reachability.Reachable)?.endpoint?.port == port })
    }

    @Test
    fun probePathsRelaunchRememberAndForget() = runBlocking {
        // The temp file is deleted, so SdkStore starts from a path that holds no remembered
        // answers.
        val store = SdkStore(File.createTempFile("answers", ".properties").apply { delete() })
        val silent = Reachability.Unreachable("HTTP 500", 500)
        val answer = Reachability.Reachable(InspectorClient.Endpoint("127.0.0.1", 1), "{}")
        var launches = 0
        // Every probe shares launches, store and the build lambda, and by default the SDK answers
        // with a silent HTTP 500.
        suspend fun probe(fallback: Boolean, build: String = "1", answers: () -> Reachability = { silent }) =
            AppProbe("dev", bundle, fallback, true, { launches++ }, store, { build }, { true }, { false }) {}.runProbe(answers)

        // With fallback on, a silent SDK goes to the runner with no launch. With it off, the first
        // probe relaunches once, making launches 1. The next probe on the same build skips the
        // launch, because the store remembers that the build went unanswered.
        assertTrue(probe(fallback = true) is ProbeResult.WdaResult)
        assertEquals(0, launches)
        assertTrue(probe(fallback = false) is ProbeResult.WdaResult)
        assertEquals(1, launches)
        assertTrue((probe(fallback = false) as ProbeResult.WdaResult).reason.endsWith("when it was opened earlier"))
        assertEquals(1, launches)

        var polls = 0
        // Build 2 is not remembered, so it is relaunched, making launches 2, and the fourth poll
        // answers with SdkResult. After that answer the store no longer reports build 1 as
        // unanswered.
        assertTrue(probe(fallback = false, build = "2") { if (++polls > 3) answer else silent } is ProbeResult.SdkResult)
        assertEquals(2, launches)
        assertFalse(store.wasUnanswered("dev", bundle) { "1" })
    }
}
