package inspector

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.supervisedScope
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives one recording: starts it on the device, polls the recorded events on IO,
 * keeps the step list in [state] and reconnects when a read fails.
 */

class RecordingController(
    private val scope: CoroutineScope,
    private val startSession: () -> Recording,
    private val connect: () -> Recording = startSession,
    /**
     * Plays saved steps back and returns a cancel, or null when it refuses to play.
     * Null disables playback.
     */
    private val stepRunner: ((String, () -> Unit) -> (() -> Unit)?)? = null,
    /** Passed to [StepApplier] when recorded events are applied to the steps. */
    private val stepResolver: StepResolver = DefaultStepResolver,
) {
    internal val _state = MutableStateFlow(RecorderState())
    val state: StateFlow<RecorderState> = _state.asStateFlow()

    internal var recordingJob: Job? = null
    private var nextId = 1L

    /** Steps-file fingerprint of the last sync, to skip no-op writes. */
    private var lastSaved: List<Triple<Long, String, String>>? = null

    // Set and cleared from different threads.
    @Volatile private var playbackCancel: (() -> Unit)? = null

    /** Connection of the running recording, null when there is none. */
    @Volatile private var activeRecording: Recording? = null

    /** Starts a recording from IDLE or REVIEW, connecting in the background. */
    fun record() {
        val current = _state.value
        // Calls while STARTING, RECORDING or PAUSED are ignored, so only one recording job runs at
        // a time.
        if (current.phase != RecordState.IDLE && current.phase != RecordState.REVIEW) return
        val carried = current.steps
        _state.value = RecorderState(phase = RecordState.STARTING, steps = carried)
        // Forces the first sync of the new recording to save even if the steps equal the last
        // saved list.
        lastSaved = null
        recordingJob = scope.launch(Dispatchers.IO) {
            val rec = try {
                startSession().also(RecordingCommands::start)
            } catch (e: Exception) {
                AppLogger.w("Recorder", "Couldn't start recording", e)
                // A cancelled job leaves the state as discard() or stop() set it.
                if (!isActive) return@launch
                val message = e.message ?: "The in-app SDK didn't answer."
                _state.update {
                    it.copy(
                        phase = if (it.steps.isEmpty()) RecordState.IDLE else RecordState.REVIEW,
                        connectFailed = message,
                    )
                }
                return@launch
            }
            // Cancelled while starting: stop the recording that is no longer wanted.
            if (!isActive) {
                runCatching { RecordingCommands.stop(rec) }
                    .onFailure { AppLogger.w("Recorder", "Couldn't stop a discarded recording", it) }
                return@launch
            }
            activeRecording = rec
            _state.update { it.copy(phase = RecordState.RECORDING) }
            readEvents(rec)
        }
    }

    /** Toggles the step with [stepId]; unknown ids change nothing. */
    fun toggleEvent(stepId: Long) {
        updateEvents { events -> events.map { if (it.id == stepId) it.toggled() else it } }
    }

    /** Removes the step with [stepId]. No-op for unknown ids. */
    fun removeEvent(stepId: Long) {
        updateEvents { events -> events.filter { it.id != stepId } }
    }

    /** Sets the text of the step with [stepId]. No-op for unknown ids. */
    fun renameEvent(stepId: Long, text: String) {
        updateEvents { events -> events.map { if (it.id == stepId) it.withText(text) else it } }
    }

    /** Stops the running recording on IO; does nothing without one. */
    fun stopRecording() {
        val rec = activeRecording ?: return
        scope.launch(Dispatchers.IO) { stopOnDevice(rec, this@RecordingController) }
    }

    /**
     * Discard. Cancels playback and the recording job, stops the recording on IO
     * without waiting for the outcome and resets the state.
     */
    fun discard() {
        // Playback is cancelled before the job so a run ending later finds playbackCancel already
        // cleared.
        playbackCancel?.invoke()
        playbackCancel = null
        recordingJob?.cancel()
        activeRecording?.let { rec ->
            scope.launch(Dispatchers.IO) { discardRecording(rec) }
        }
        // Cleared right away; the stop launched above holds its own reference to the recording.
        activeRecording = null
        _state.value = RecorderState()
    }

    /**
     * The steps file for the current step list, including edits that were not
     * synced to the device yet.
     */
    fun exportSteps(): String = StepExporter.export(_state.value.steps)

    /**
     * Back to a fresh IDLE state: clears error / connectFailed / steps / dropped.
     * Does nothing to a running recording.
     */
    fun clearState() {
        _state.value = RecorderState()
    }

    /** Session teardown: stop the device; the scope lives on until [shutdown]. */
    fun stop() {
        playbackCancel?.invoke()
        playbackCancel = null
        recordingJob?.cancel()
        // Runs on the calling thread and ignores failure, so teardown always completes.
        activeRecording?.let { rec -> runCatching { RecordingCommands.stop(rec) } }
        activeRecording = null
    }

    /** Final teardown: stop recording off Main, then cancel the whole scope. */
    fun shutdown() {
        // NonCancellable lets stop() finish even though scope.cancel() below cancels this
        // coroutine's own scope.
        scope.launch(Dispatchers.IO + NonCancellable) {
            stop()
            scope.cancel()
        }
    }

    private fun updateEvents(transform: (List<RecordedStep>) -> List<RecordedStep>) {
        _state.update { it.copy(steps = transform(it.steps)) }
    }

    internal fun setError(message: String) {
        _state.update {
            it.copy(
                phase = if (it.steps.isEmpty()) RecordState.IDLE else RecordState.REVIEW,
                error = message,
            )
        }
    }

    /**
     * Only steps with id 0 get a new id; existing ids are kept, so ids stay stable across polls.
     */
    private fun assignIds(events: List<RecordedStep>): List<RecordedStep> =
        events.map { if (it.id != 0L) it else it.copy(id = nextId++) }

    private fun applyStep(events: List<RecordedStep>, step: StepEvent): List<RecordedStep> {
        val targetId = step.targetId
        return when (step.kind) {
            // A REMOVE or RENAME without a target id removes every step or leaves every step
            // unchanged, respectively.
            StepEvent.Kind.REMOVE -> events.filter { targetId == null || it.id != targetId }
            StepEvent.Kind.RENAME ->
                events.map { e ->
                    if (targetId == null || e.id != targetId) e else e.withText(step.text.orEmpty())
                }
            else -> StepApplier.apply(events, step, stepResolver)
        }
    }

    /**
     * Saves the step list to the device when it changed. A failed save is
     * swallowed and tried again on the next poll.
     */
    private fun syncSteps(rec: Recording) {
        val events = _state.value.steps
        val snapshot = events.map { Triple(it.id, StepLabels.label(it), it.note) }
        // The fingerprint covers id, label and note, so a change to any of them triggers a save
        // and an unchanged list skips it.
        if (snapshot == lastSaved) return
        // lastSaved moves only on success, so a failed save is retried on the next poll.
        runCatching { RecordingCommands.save(rec, events, playbackAvailable = stepRunner != null) }
            .onSuccess { lastSaved = snapshot }
    }

    /**
     * Plays the exported steps through [stepRunner]. When there is no runner, no
     * steps or a run already going, the device is told to go on recording.
     */
    private fun playSteps(rec: Recording) {
        val runner = stepRunner
        val source = exportSteps()
        // Every refusal still sends play to the device so it does not stay waiting on a run that
        // never starts.
        if (runner == null || source.isBlank() || _state.value.playing) {
            val detail = "runner=${runner != null} steps=${source.isNotBlank()} playing=${_state.value.playing}"
            AppLogger.w("Recorder", "Play ignored: $detail")
            runCatching { RecordingCommands.play(rec) }
            return
        }
        _state.update { it.copy(playing = true, playNote = null) }
        // Set from the runner's end callback, which may run on another thread or before runner()
        // returns.
        val ended = AtomicBoolean(false)
        // Called by the runner when the run ends.
        val cancel =
            runner(source) {
                ended.set(true)
                playbackCancel = null
                scope.launch(Dispatchers.IO) { resumeRecording(this@RecordingController, rec) }
            }
        // A null cancel means the runner refused; playing is reset and the device is told why.
        if (cancel == null) {
            val note = "Not played: another run is going. Play again when it ends."
            _state.update { it.copy(playing = false, playNote = note) }
            runCatching { RecordingCommands.play(rec, playNote = note) }
                .onFailure {
                    AppLogger.w("Recorder", "Couldn't resume recording after a refused Play", it)
                }
            return
        }
        // The run may already have ended inside runner(); then there is nothing left to cancel.
        playbackCancel = cancel
        // Covers the run ending inside runner(): the callback cleared playbackCancel before it was
        // assigned, so clear it again or a stale cancel would be invoked by discard() or stop().
        if (ended.get()) playbackCancel = null
    }

    /**
     * Polls the recorded events, applies them to the step list and reconnects
     * when a read fails.
     */
    private suspend fun readEvents(initial: Recording) {
        var rec = initial
        var cursor = 0L
        while (true) {
            if (!currentCoroutineContext().isActive) return
            val page = try {
                RecordingCommands.read(rec, cursor)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.w("Recorder", "Couldn't read recorded events; reconnecting", e)
                val fresh = connectWithRetry(cursor)
                if (fresh == null) {
                    setError(
                        "Lost the connection to the app while recording. " +
                            "The device keeps recording: stop it from the recorder button on the device.",
                    )
                    return
                }
                rec = fresh.first
                activeRecording = rec
                // A fresh connection gets the full step list on the next sync even if it equals
                // what the old one saved.
                lastSaved = null
                fresh.second
            }
            // The job may have been cancelled while the read was in flight.
            currentCoroutineContext().ensureActive()
            // The cursor only advances past delivered events, so an empty page or a reconnect
            // reads from the same position again.
            cursor = page.events.lastOrNull()?.position ?: cursor
            // Events are applied in page order before ids are assigned, so steps added in this
            // page get ids only after every edit in it ran.
            _state.update { current ->
                var steps = current.steps
                for (step in page.events) steps = applyStep(steps, step)
                // A device status of ENDED or CLOSED keeps IDLE when the state was reset
                // meanwhile, so a discard is not turned back into REVIEW.
                current.copy(phase = mapStatus(page.status, current.phase), steps = assignIds(steps), dropped = page.dropped)
            }
            // An event of this kind makes the current steps play.
            if (page.events.any { it.kind == StepEvent.Kind.FAILED }) playSteps(rec)
            // Syncing only while the device is recording or paused; a finished recording is never
            // written to again.
            if (page.status == ReadStatus.RECORDING || page.status == ReadStatus.PAUSED) syncSteps(rec)
            if (page.status == ReadStatus.ENDED || page.status == ReadStatus.CLOSED) {
                activeRecording = null
                return
            }
            // Polls about four times per second while the recording is live.
            delay(250L)
        }
    }

    /**
     * Up to 5 tries with a growing delay: connects again and reads from [cursor].
     * Null when every try fails.
     */
    private suspend fun connectWithRetry(cursor: Long): Pair<Recording, ReadResult>? {
        repeat(5) { attempt ->
            delay(400L * (attempt + 1))
            // A failed connect or read moves on to the next try instead of throwing.
            val fresh = runCatching(connect).getOrNull() ?: return@repeat
            val page = runCatching { RecordingCommands.read(fresh, cursor) }.getOrNull() ?: return@repeat
            return fresh to page
        }
        return null
    }

    /** The phase for a device [status]; a finished recording goes to REVIEW unless nothing was started. */
    private fun mapStatus(status: ReadStatus, phase: RecordState): RecordState =
        when (status) {
            ReadStatus.RECORDING -> RecordState.RECORDING
            ReadStatus.PAUSED -> RecordState.PAUSED
            ReadStatus.ENDED, ReadStatus.CLOSED -> if (phase == RecordState.IDLE) phase else RecordState.REVIEW
        }

    companion object {
        /** Recorder that starts every recording with a fresh [DemoRecording] and applies steps with [FlowStepFinder]. */
        fun createSession(
            version: String,
            running: Boolean,
            stepRunner: ((String, () -> Unit) -> (() -> Unit)?)?,
        ): RecordingController =
            RecordingController(
                supervisedScope(),
                { DemoRecording(DemoAppSession(version, "", running)) },
                stepRunner = stepRunner,
                stepResolver = FlowStepFinder(),
            )

        /**
         * Recorder for the focused app on [device]: starting connects to that app,
         * a reconnect goes back to the same package.
         */
        fun createForRunner(
            device: String,
            stepRunner: ((String, () -> Unit) -> (() -> Unit)?)?,
        ): RecordingController {
            val cache = FocusedWindowCache(device)
            // Package of the app the recording started in; reconnects go to it.
            var pinned: String? = null
            // Each call opens a new driver for the given package on this device.
            val connect: (String) -> UiDriver = { pkg -> connectToApp(device, pkg) }
            return RecordingController(
                scope = supervisedScope(),
                startSession = {
                    val pkg = focusedPackage(cache)
                    pinned = pkg
                    connect(pkg).openRecording()
                },
                connect = { checkNotNull(pinned) { "No recording to reconnect to" }.let(connect).also(UiDriver::release).openRecording() },
                stepRunner = stepRunner,
            )
        }

        /** Connects to the in-app SDK of [pkg] on [device]. */
        private fun connectToApp(device: String, pkg: String): UiDriver =
            UiDriver.create(device, pkg, AppPaths.dataDir)

        private fun focusedPackage(cache: FocusedWindowCache): String {
            val pkg =
                cache.getFocusedPackage()
                    ?: error("Open the app on the device first")
            return pkg
        }
    }
}
