package com.dravavel.android

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.roundToInt

/**
 * RedFlow voice keyboard.  A dark card with:
 *   - a status line showing the current state or a transient status/error,
 *   - a slide-to-lock hint shown while holding the mic,
 *   - a big circular red mic button: press-and-hold to record, release to
 *     transcribe.  Sliding UP 80dp while holding LOCKS recording (hands-free);
 *     tapping "Done" then stops and transcribes.  A cancelled touch without
 *     locking drops the take,
 *   - a "Switch keyboard" button that hands back to the previous keyboard.
 */
class RedFlowImeService : InputMethodService() {

    // ---- state machine -------------------------------------------------------
    private enum class UiState { IDLE, RECORDING, LOCKED, TRANSCRIBING }

    private lateinit var netExecutor: ExecutorService
    private val mainHandler = Handler(Looper.getMainLooper())
    private val recorder = VoiceRecorder()

    private var uiState = UiState.IDLE
    private var isLocked = false        // recording is in "hands-free" locked mode

    // --- views --------------------------------------------------------------
    private var statusText: TextView? = null
    private var hintContainer: LinearLayout? = null
    private var micView: MicGlyphView? = null
    private var doneButton: TextView? = null
    private var pulseAnimator: ValueAnimator? = null

    private var chunker: ChunkedDictation? = null
    /** Bumped whenever a take is dropped, so a transcription still in flight for it is discarded. */
    private var takeSerial = 0

    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
        // A cached pool lets the warmup call and a transcription run at the same time.
        netExecutor = Executors.newCachedThreadPool()
    }

    override fun onDestroy() {
        // Cancel runs before the executor is shut down. shutdown() refuses new tasks but lets
        // queued or running ones finish.
        cancelRecordingSilently()
        pulseAnimator?.cancel()
        pulseAnimator = null
        netExecutor.shutdown()
        super.onDestroy()
    }

    // ======================================================================
    // UI — built programmatically (no XML).  Dark + red, matching the app.
    // ======================================================================

    override fun onCreateInputView(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(COLOR_BG)
            setPadding(0, dp(6), 0, dp(10))
        }

        root.addView(buildBrandRow())
        root.addView(buildStatusText())
        root.addView(buildHintContainer())
        root.addView(buildMicArea())
        root.addView(buildSwitchButton())

        // This must run after the builders above have stored the view references that setUiState
        // reads.
        setUiState(UiState.IDLE)
        return root
    }

    override fun onStartInputView(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(attribute, restarting)
        // Any take in progress is dropped whenever the keyboard attaches to an editor, so audio is
        // never committed into a different field.
        cancelRecordingSilently()
        setUiState(UiState.IDLE)
    }

    /** Tiny brand header. */
    private fun buildBrandRow(): FrameLayout {
        val row = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(22))
        }
        val label = TextView(this).apply {
            setTextColor(COLOR_MUTED)
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            text = getString(R.string.keyboard_hint)
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL or Gravity.START
        ).apply { marginStart = dp(16) }
        row.addView(label, lp)
        return row
    }

    private fun buildStatusText(): TextView {
        val tv = TextView(this).apply {
            setTextColor(COLOR_MUTED)
            textSize = 14f
            gravity = Gravity.CENTER
            text = getString(R.string.state_idle)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(dp(16), dp(2), dp(16), 0)
            }
        }
        statusText = tv
        return tv
    }

    /** Shown only while actively holding the mic (slide-to-lock hint + chevron). */
    private fun buildHintContainer(): LinearLayout {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(32)
            )
            // INVISIBLE rather than GONE keeps the 32dp slot reserved, so the mic button does not
            // shift when the hint appears.
            visibility = View.INVISIBLE
        }
        val chevron = ChevronUpView(this)
        container.addView(
            chevron,
            LinearLayout.LayoutParams(dp(18), dp(10)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
        val hint = TextView(this).apply {
            setTextColor(COLOR_MUTED)
            textSize = 12f
            gravity = Gravity.CENTER
            text = getString(R.string.hint_slide_lock)
        }
        container.addView(
            hint,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(2)
            }
        )
        hintContainer = container
        return container
    }

    /** The big circular mic button + the "Done" pill shown while locked. */
    @SuppressLint("ClickableViewAccessibility")
    private fun buildMicArea(): FrameLayout {
        val area = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(104)
            )
        }

        // The voice glyph button — big red circle.
        val mic = MicGlyphView(this).apply {
            background = ovalDrawable(COLOR_ACCENT)
            elevation = dpF(6f)
        }
        val micLp = FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER)
        mic.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // rawY is in screen coordinates, so the pulse scaling of this view does not
                    // distort the measured slide distance.
                    micDownRawY = event.rawY
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onMicDown()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Drag up 80dp while still holding → lock recording
                    if (recorder.isRecording && !isLocked) {
                        // Screen y grows downward, so dy is positive when the finger moves up. For
                        // example, at density 2.75 the 80dp threshold is 220px.
                        val dy = micDownRawY - event.rawY
                        if (dy > dpF(LOCK_SLIDE_DP.toFloat())) {
                            // Lock is set at most once per hold. Later moves skip this block
                            // because isLocked is already true.
                            isLocked = true
                            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            setUiState(UiState.LOCKED)
                        }
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // In locked mode lifting the finger does nothing; only the Done button or the
                    // duration cap ends the take.
                    if (isLocked) {
                        // Locked mode: lifting the finger keeps recording; Done stops it
                    } else {
                        onMicUp(cancelled = false)
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (isLocked) {
                        // Locked mode: keep recording
                    } else {
                        // Without a lock, a cancelled gesture drops the audio instead of
                        // transcribing it.
                        onMicUp(cancelled = true)
                    }
                    true
                }
                else -> false
            }
        }
        area.addView(mic, micLp)
        micView = mic

        // "Done" pill — only visible while locked.
        val done = TextView(this).apply {
            text = getString(R.string.btn_done)
            setTextColor(COLOR_TEXT)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = pillBackground(COLOR_ACCENT, COLOR_ACCENT_PRESSED)
            setPadding(dp(24), 0, dp(24), 0)
            isClickable = true
            visibility = View.GONE
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // Stopping is guarded so a tap after the take has already ended does nothing.
                if (recorder.isRecording) stopAndTranscribe()
            }
        }
        val doneLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            dp(40),
            Gravity.CENTER_VERTICAL or Gravity.END
        ).apply { marginEnd = dp(20) }
        area.addView(done, doneLp)
        doneButton = done

        return area
    }

    /** "Switch keyboard" — hands back to the user's previous keyboard. */
    private fun buildSwitchButton(): TextView {
        val btn = TextView(this).apply {
            text = getString(R.string.btn_switch_keyboard)
            setTextColor(COLOR_TEXT)
            textSize = 14f
            gravity = Gravity.CENTER
            background = roundedBackground(COLOR_KEY, COLOR_KEY_PRESSED)
            isClickable = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46)
            ).apply {
                setMargins(dp(16), dp(8), dp(16), 0)
            }
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                switchAwayFromRedFlow()
            }
        }
        return btn
    }

    /** Cancel any take + switch IME away from RedFlow to the previous keyboard. */
    private fun switchAwayFromRedFlow() {
        // The take is dropped before switching, so no recording outlives the keyboard switch.
        cancelRecordingSilently()
        setUiState(UiState.IDLE)
        // A thrown exception is treated like a failed switch, so the picker fallback still runs.
        val switched = try {
            switchToPreviousInputMethod()
        } catch (_: Exception) {
            false
        }
        if (!switched) {
            // Fallback: open the system keyboard picker.
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showInputMethodPicker()
            } catch (_: Exception) { }
        }
    }

    // ======================================================================
    // Button callbacks
    // ======================================================================

    private var micDownRawY = 0f

    /**
     * Press on the mic button.  Ignored while transcribing or already recording;
     * otherwise checks sign-in and the mic permission, then starts recording.
     */
    private fun onMicDown() {
        // These checks stop a second ACTION_DOWN from restarting a take or interrupting an upload
        // in progress.
        if (uiState == UiState.TRANSCRIBING) return
        if (recorder.isRecording) return
        // A new take always starts unlocked, even if an earlier one ended while locked.
        isLocked = false

        if (!ApiClient.isLoggedIn) {
            showStatus(getString(R.string.error_sign_in))
            openMainActivity(requestMic = false)
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            showStatus(getString(R.string.error_mic_permission))
            openMainActivity(requestMic = true)
            return
        }

        // Warm the backend up while recording.
        netExecutor.execute { try { ApiClient.warmup() } catch (_: Exception) {} }
        startRecording()
    }

    private fun startRecording() {
        // If start fails, no chunker is created, no duration cap is posted and the state stays as
        // it was.
        if (!recorder.start()) {
            showStatus(getString(R.string.error_mic))
            return
        }
        // Chunked transcription: ship audio as it records (flag-gated).
        if (ChunkedDictation.isEnabled(this)) {
            // The chunker is created only after the recorder has started successfully.
            val c = ChunkedDictation(recorder, mainHandler)
            chunker = c
            c.start()
        }
        // This caps a take at 300,000 ms (5 minutes); when the cap is reached the take is
        // transcribed, not dropped. The callback is removed on stop and on cancel so it cannot
        // fire during a later take.
        mainHandler.postDelayed(maxDurationRunnable, 300_000L)
        setUiState(UiState.RECORDING)
    }

    /** Finger lifted from the mic button while in press-and-hold (non-locked) mode. */
    private fun onMicUp(cancelled: Boolean) {
        if (!recorder.isRecording) return
        if (cancelled) {
            cancelRecordingSilently()
            setUiState(UiState.IDLE)
            return
        }
        stopAndTranscribe()
    }

    /** Stop the take and run STT on netExecutor, then insert text on success. */
    private fun stopAndTranscribe() {
        if (!recorder.isRecording) return
        mainHandler.removeCallbacks(maxDurationRunnable)

        // Outcome matrix:
        //  - >=1 chunk fired mid-take  → finish(): ship the tail with the chunks.
        //  - zero chunks → cancel() the chunker; if the take is not usable show
        //    the error + reset to IDLE, never POST; otherwise send the whole take.
        val chunker = chunker
        // The field is cleared before any background work starts. A later
        // cancelRecordingSilently(), for example from onStartInputView, then cannot cancel the
        // chunker whose finish() is still running on netExecutor; only the local reference keeps
        // it.
        this.chunker = null
        chunker?.stopPolling()
        // The elapsed time is read before stop() so the usability check gets the duration of the
        // take being stopped.
        val elapsedMs = recorder.elapsedMs()
        val pcm = recorder.stop()
        isLocked = false

        // A null chunker (chunking disabled) counts as "no chunks", so that take always goes
        // through the whole-take upload path.
        val hasChunks = chunker?.hasChunks() == true
        if (!hasChunks) {
            chunker?.cancel()
            // A take judged unusable is never posted. The chunker was cancelled just above, so
            // nothing for this take reaches the network.
            if (!recorder.isUsable(pcm, elapsedMs)) {
                // IDLE must be set before showStatus, because setUiState(IDLE) rewrites the status
                // line with the idle text and would hide the error.
                setUiState(UiState.IDLE)
                showStatus(getString(R.string.error_too_short))
                return
            }
        }

        setUiState(UiState.TRANSCRIBING)

        // The serial is captured so the background lambda can tell whether this take was dropped
        // meanwhile.
        val take = takeSerial
        netExecutor.execute {
            try {
                // hasChunks being true already implies chunker is non-null. The null check also
                // lets Kotlin treat chunker as non-null here.
                val res = if (hasChunks && chunker != null) {
                    // This runs on the network thread after stop(). Only the audio not yet sent as
                    // a chunk goes out, together with the chunks already sent.
                    val tailWav = recorder.drainRemainingWav()
                    chunker.finish(tailWav)
                } else {
                    val wav = WavUtil.pcmToWav(
                        pcm,
                        VoiceRecorder.SAMPLE_RATE,
                        1,
                        16
                    )
                    ApiClient.transcribe(wav)
                }
                // A reply without a "text" field yields an empty string, which takes the
                // error_empty branch instead of committing anything.
                val text = res.optString("text", "").trim()
                // The result arrives on a netExecutor thread. Views and the input connection are
                // touched only from the main looper.
                mainHandler.post {
                    if (take != takeSerial) return@post
                    // IDLE is set first so that a showStatus in the else branch stays visible
                    // instead of being overwritten.
                    setUiState(UiState.IDLE)
                    if (text.isNotEmpty()) {
                        // commitText inserts the transcript at the cursor.
                        // A trailing space makes back-to-back dictations flow naturally.
                        currentInputConnection?.commitText("$text ", 1)
                    } else {
                        showStatus(getString(R.string.error_empty))
                    }
                }
            } catch (e: ApiClient.ApiException) {
                mainHandler.post {
                    if (take != takeSerial) return@post
                    setUiState(UiState.IDLE)
                    // A 401 reply shows the sign-in message rather than the server's text. Other
                    // API errors show their message, or the generic text when the message is null.
                    if (e.code == 401) showStatus(getString(R.string.error_sign_in))
                    else showStatus(e.message ?: getString(R.string.error_generic))
                }
            } catch (e: IOException) {
                mainHandler.post {
                    if (take != takeSerial) return@post
                    setUiState(UiState.IDLE)
                    showStatus(getString(R.string.error_no_connection))
                }
            } catch (e: Exception) {
                mainHandler.post {
                    if (take != takeSerial) return@post
                    setUiState(UiState.IDLE)
                    showStatus(getString(R.string.error_generic))
                }
            }
        }
    }

    /** Drop the current take with no transcription. */
    private fun cancelRecordingSilently() {
        chunker?.cancel()
        chunker = null
        takeSerial++
        recorder.cancel()
        mainHandler.removeCallbacks(maxDurationRunnable)
        isLocked = false
    }

    // ======================================================================
    // UI state
    // ======================================================================

    private val clearStatusRunnable = Runnable {
        // The idle text is restored only if still IDLE. Otherwise the text of the current state
        // (listening, locked, transcribing) is kept.
        if (uiState == UiState.IDLE) {
            statusText?.text = getString(R.string.state_idle)
        }
    }

    private val maxDurationRunnable = Runnable {
        if (recorder.isRecording) stopAndTranscribe()
    }

    /** Visual mode for the mic button + labels. */
    private fun setUiState(state: UiState) {
        uiState = state
        val mic = micView
        when (state) {
            UiState.IDLE -> {
                statusText?.text = getString(R.string.state_idle)
                statusText?.setTextColor(COLOR_MUTED)
                mic?.background = ovalDrawable(COLOR_ACCENT)
                hintContainer?.visibility = View.INVISIBLE
                doneButton?.visibility = View.GONE
                stopPulse()
            }
            UiState.RECORDING -> {
                // A pending clear is removed so it cannot fire after a later return to IDLE and
                // cut short a newer error message.
                mainHandler.removeCallbacks(clearStatusRunnable)
                statusText?.text = getString(R.string.state_listening)
                statusText?.setTextColor(COLOR_ACCENT)
                mic?.background = ovalDrawable(COLOR_ACCENT_PRESSED)
                hintContainer?.visibility = View.VISIBLE
                doneButton?.visibility = View.GONE
                startPulse()
            }
            UiState.LOCKED -> {
                mainHandler.removeCallbacks(clearStatusRunnable)
                statusText?.text = getString(R.string.state_locked)
                statusText?.setTextColor(COLOR_ACCENT)
                mic?.background = ovalDrawable(COLOR_ACCENT_PRESSED)
                hintContainer?.visibility = View.INVISIBLE
                doneButton?.visibility = View.VISIBLE
                startPulse()
            }
            UiState.TRANSCRIBING -> {
                mainHandler.removeCallbacks(clearStatusRunnable)
                statusText?.text = getString(R.string.state_transcribing)
                statusText?.setTextColor(COLOR_MUTED)
                // The mic is drawn grey while transcribing; onMicDown ignores presses in this
                // state.
                mic?.background = ovalDrawable(COLOR_KEY_PRESSED)
                hintContainer?.visibility = View.INVISIBLE
                doneButton?.visibility = View.GONE
                stopPulse()
            }
        }
    }

    /** Show a transient status/error and auto-clear it after a few seconds. */
    private fun showStatus(message: String) {
        statusText?.text = message
        statusText?.setTextColor(COLOR_MUTED)
        mainHandler.removeCallbacks(clearStatusRunnable)
        mainHandler.postDelayed(clearStatusRunnable, STATUS_CLEAR_MS)
    }

    // ======================================================================
    // Pulse animation (recording/locked only)
    // ======================================================================

    private fun startPulse() {
        // Any running animator is cancelled first, so repeated RECORDING/LOCKED transitions never
        // stack two pulses.
        stopPulse()
        val target = micView ?: return
        // Each half-cycle lasts 480 ms and REVERSE plays it back, so one full grow-and-shrink
        // takes 960 ms.
        val a = ValueAnimator.ofFloat(1f, 1.12f).apply {
            duration = 480
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener {
                val s = it.animatedValue as Float
                target.scaleX = s
                target.scaleY = s
            }
        }
        a.start()
        pulseAnimator = a
    }

    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        // cancel() leaves the last animated scale applied, so the button is reset to its normal
        // size explicitly.
        micView?.scaleX = 1f
        micView?.scaleY = 1f
    }

    // ======================================================================
    // Helpers
    // ======================================================================

    /** Open the main RedFlow screen (used to sign in / grant the mic). */
    private fun openMainActivity(requestMic: Boolean) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // Starting an activity from a service context requires NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (requestMic) putExtra(MainActivity.EXTRA_REQUEST_MIC, true)
        }
        try {
            startActivity(intent)
        } catch (_: Exception) { }
    }

    /** A rounded-rect button (switch keyboard). */
    private fun roundedBackground(base: Int, pressed: Int): Drawable {
        return StateListDrawable().apply {
            // The pressed state is added first because StateListDrawable picks the first matching
            // entry, and the empty state set matches everything.
            addState(intArrayOf(android.R.attr.state_pressed), roundedShape(pressed))
            addState(intArrayOf(), roundedShape(base))
        }
    }

    private fun roundedShape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dpF(12f)
    }

    /** A fully-rounded pill (the "Done" button). */
    private fun pillBackground(base: Int, pressed: Int): Drawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pillShape(pressed))
            addState(intArrayOf(), pillShape(base))
        }
    }
    private fun pillShape(color: Int) = GradientDrawable().apply {
        setColor(color)
        // A 20dp radius on the 40dp-tall Done pill is half its height, giving fully round ends.
        cornerRadius = dpF(20f)
    }

    /** A solid oval (the circular mic button). */
    private fun ovalDrawable(color: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }

    private inner class ChevronUpView(context: Context) : View(context) {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_MUTED
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            val w = width.toFloat()
            val h = height.toFloat()

            // Drawing is skipped before layout gives the view a size.
            if (w <= 0f || h <= 0f) {
                return
            }

            paint.strokeWidth = dpF(2f)

            // For an 18×10dp view the chevron spans x 2.7–15.3dp and y 2.5–7.5dp, with its tip at
            // the top centre.
            val left = w * 0.15f
            val center = w / 2f
            val right = w * 0.85f
            val top = h * 0.25f
            val bottom = h * 0.75f

            canvas.drawLine(left, bottom, center, top, paint)
            canvas.drawLine(center, top, right, bottom, paint)
        }
    }

    /** dp → px using the device's display density. */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).roundToInt()

    private fun dpF(value: Float): Float = value * resources.displayMetrics.density

    /**
     * The keyboard never switches to fullscreen extract mode, for example in landscape.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    companion object {
        /** How far (dp) the finger must slide up while holding to lock recording. */
        private const val LOCK_SLIDE_DP = 80

        /** How long a transient status/error stays on screen before clearing. */
        private const val STATUS_CLEAR_MS = 2500L

        // Dark-themed palette matching the RedFlow app.
        private val COLOR_BG = Color.parseColor("#0B0B0F")
        private val COLOR_KEY = Color.parseColor("#1A1A22")
        private val COLOR_KEY_PRESSED = Color.parseColor("#2A2A34")
        private val COLOR_ACCENT = Color.parseColor("#F04438")
        private val COLOR_ACCENT_PRESSED = Color.parseColor("#D6392E")
        private val COLOR_TEXT = Color.WHITE
        private val COLOR_MUTED = Color.parseColor("#9E9EA7")
    }
}
