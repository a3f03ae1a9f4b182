/*
 * Drives the keyboard service through KeyboardHost: touches on the mic, speech fed into
 * Robolectric's audio record, then checks of the typed field and the status line. setUp signs in
 * and grants RECORD_AUDIO, so each take starts from the ready state. tearDown destroys the
 * service, clears the fed audio and resets the API URL. NotingBackend wraps a server and records
 * request paths, so a test can check which endpoints a take used; the instance built with no
 * argument answers with an error message the keyboard shows.
 */
package com.dravavel.android

import android.Manifest
import android.media.AudioRecord
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RedFlowImeServiceTest {

    private lateinit var host: KeyboardHost

    /**
     * Reads a string resource so status checks follow the app's own text.
     */
    private fun text(id: Int) = host.app.getString(id)

    @Before
    fun setUp() {
        Backend.ensureUp()
        host = KeyboardHost()
        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        host.ime.onDestroy()
        // Clears the fed audio so it cannot carry over into the next test's recorder.
        ShadowAudioRecord.clearSource()
        System.setProperty("redflow.apiUrl", Backend.url)
    }

    /** Holds the mic over [pcm] for [ms], lifts, and waits for the outcome. */
    private fun dictate(pcm: ByteArray, ms: Long) {
        // The audio is fed before the touch, so the recorder reads the speech from its first read.
        feedMic(pcm)
        host.touch(MotionEvent.ACTION_DOWN)
        hold(ms)
        host.touch(MotionEvent.ACTION_UP)
        host.awaitResult()
    }

    @Test
    fun keyboardViewShowsItsRows() {
        // Five rows, the first of which opens with the hint text.
        assertEquals(5, host.root.childCount)
        assertEquals(text(R.string.keyboard_hint), ((host.root.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text)
        assertEquals(text(R.string.state_idle), host.status.text)
        assertEquals(View.INVISIBLE, host.hint.visibility)
        assertTrue(host.mic is MicGlyphView)
        assertEquals(View.GONE, host.done.visibility)
        assertEquals(text(R.string.btn_switch_keyboard), (host.switchButton as TextView).text)
    }

    @Test
    fun holdToTalkTypesTheTranscriptAsOneTake() {
        NotingBackend(Backend.url).use { backend ->
            System.setProperty("redflow.apiUrl", backend.url)
            feedMic(speech())
            host.touch(MotionEvent.ACTION_DOWN)
            assertEquals(text(R.string.state_listening), host.status.text)
            assertEquals(View.VISIBLE, host.hint.visibility)
            // Live transcription is off by default, so even a hold longer than CHUNK_MS (3000 ms)
            // sends one /v1/transcribe after the warmup and no chunks.
            hold(3200)
            host.touch(MotionEvent.ACTION_UP)
            assertEquals(text(R.string.state_transcribing), host.status.text)
            host.awaitResult()
            // The transcript is typed with a trailing space.
            assertEquals("go forward ten meters ", host.field.text.toString())
            assertEquals(text(R.string.state_idle), host.status.text)
            assertEquals(setOf("/v1/warmup", "/v1/transcribe"), backend.paths.toSet())
        }
    }

    @Test
    fun slideUpLocksAndDoneTranscribes() {
        feedMic(speech())
        host.touch(MotionEvent.ACTION_DOWN)
        // Moving 81 dp upward locks the take: the lift that follows keeps recording, and only Done
        // ends it.
        host.touch(MotionEvent.ACTION_MOVE, -81 * host.app.resources.displayMetrics.density)
        assertEquals(text(R.string.state_locked), host.status.text)
        assertEquals(View.VISIBLE, host.done.visibility)
        host.touch(MotionEvent.ACTION_UP)
        hold(3200)
        assertEquals(text(R.string.state_locked), host.status.text)
        host.done.performClick()
        host.awaitResult()
        assertEquals("go forward ten meters ", host.field.text.toString())
    }

    @Test
    fun cancelledTouchAndTooShortTakePostNothing() {
        NotingBackend(Backend.url).use { backend ->
            System.setProperty("redflow.apiUrl", backend.url)
            feedMic(speech())
            host.touch(MotionEvent.ACTION_DOWN)
            hold(1000)
            // A cancelled touch drops the take and goes straight back to idle.
            host.touch(MotionEvent.ACTION_CANCEL)
            assertEquals(text(R.string.state_idle), host.status.text)

            host.touch(MotionEvent.ACTION_DOWN)
            // Down and up at once make a take under VoiceRecorder's 300 ms minimum, so the
            // too-short message is shown.
            host.touch(MotionEvent.ACTION_UP)
            assertEquals(text(R.string.error_too_short), host.status.text)
            // The pause gives any stray upload time to arrive before the paths are checked.
            hold(500)
            assertFalse(backend.paths.any { it.startsWith("/v1/transcribe") })
            assertEquals("", host.field.text.toString())
        }
    }

    @Test
    fun liveTranscriptionSendsChunksThenFinishes() {
        ChunkedDictation.setEnabled(host.app, true)
        val take = speech("/usr/share/pocketsphinx/test/data/librivox/sense_and_sensibility_01_austen_64kb-0870.wav")
        // The whole-take transcript is fetched before NotingBackend is set up, so this call is not
        // recorded, and the live result must equal it.
        val whole = ApiClient.transcribe(WavUtil.pcmToWav(take, 16000, 1, 16)).getString("text")
        NotingBackend(Backend.url).use { backend ->
            System.setProperty("redflow.apiUrl", backend.url)
            // At 32 bytes per ms (16 kHz times 2 bytes), size / 32 is the file's length in ms,
            // plus 300 ms; e.g. 320000 bytes holds for 10300 ms.
            dictate(take, take.size / 32L + 300)
            assertEquals("$whole ", host.field.text.toString())
            // The chunk uploads arrive first, in order, and the finish call comes last.
            assertEquals(listOf("/v1/transcribe/chunk", "/v1/transcribe/chunk", "/v1/transcribe/finish"),
                backend.paths.filter { it.startsWith("/v1/transcribe") })
        }
    }

    @Test
    fun liveTakeWithoutChunksGoesAsOneTake() {
        ChunkedDictation.setEnabled(host.app, true)
        NotingBackend(Backend.url).use { backend ->
            System.setProperty("redflow.apiUrl", backend.url)
            // 2000 ms is shorter than CHUNK_MS, so no chunk is cut; with hasChunks false the take
            // goes out as one /v1/transcribe.
            dictate(speech(), 2000)
            assertEquals(listOf("/v1/transcribe"), backend.paths.filter { it.startsWith("/v1/transcribe") })
        }
    }

    @Test
    fun gatesShowTheirMessageAndOpenTheAppScreen() {
        val started = shadowOf(host.app)
        // Signed out, a touch shows the sign-in message and opens MainActivity without the mic
        // extra; after 2600 ms the status is idle again.
        ApiClient.clearTokens()
        host.touch(MotionEvent.ACTION_DOWN)
        assertEquals(text(R.string.error_sign_in), host.status.text)
        val signIn = started.nextStartedActivity
        assertEquals(MainActivity::class.java.name, signIn.component?.className)
        assertFalse(signIn.hasExtra(MainActivity.EXTRA_REQUEST_MIC))
        hold(2600)
        assertEquals(text(R.string.state_idle), host.status.text)

        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        // With the permission denied, the touch opens MainActivity with EXTRA_REQUEST_MIC set to
        // true.
        started.denyPermissions(Manifest.permission.RECORD_AUDIO)
        host.touch(MotionEvent.ACTION_DOWN)
        assertEquals(text(R.string.error_mic_permission), host.status.text)
        assertTrue(started.nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_REQUEST_MIC, false))
    }

    /**
     * Reports the AudioRecord as uninitialised, so VoiceRecorder.start releases it and returns
     * false.
     */
    @Implements(AudioRecord::class)
    class BrokenMic {
        @Implementation
        fun getState(): Int = AudioRecord.STATE_UNINITIALIZED
    }

    @Test
    @Config(shadows = [BrokenMic::class])
    fun micThatWillNotOpenShowsMicError() {
        host.touch(MotionEvent.ACTION_DOWN)
        assertEquals(text(R.string.error_mic), host.status.text)
        // The hint stays hidden because listening never started.
        assertEquals(View.INVISIBLE, host.hint.visibility)
    }

    @Test
    fun failedTranscriptionsShowTheirMessage() {
        // 32000 zero bytes is 1000 ms of silence at 32 bytes per ms, and it yields the
        // empty-result message.
        val silence = ByteArray(32_000)
        dictate(silence, 800)
        assertEquals(text(R.string.error_empty), host.status.text)

        NotingBackend().use { failing ->
            System.setProperty("redflow.apiUrl", failing.url)
            dictate(silence, 500)
            assertEquals("Backend overloaded", host.status.text)
        }

        // Port 1 does not answer, so the no-connection message is shown.
        System.setProperty("redflow.apiUrl", "http://127.0.0.1:1")
        dictate(silence, 500)
        assertEquals(text(R.string.error_no_connection), host.status.text)

        // The session is ended elsewhere: the refresh is refused, so sign-in is asked for.
        System.setProperty("redflow.apiUrl", Backend.url)
        // Ends the session on the server, so the next take fails and asks for sign-in, with
        // nothing typed.
        val logout = JSONObject().put("refreshToken", ApiClient.getRefreshToken()).toString()
        OkHttpClient().newCall(Request.Builder().url(Backend.url + "/v1/auth/logout")
            .post(logout.toRequestBody()).build()).execute().close()
        dictate(silence, 500)
        assertEquals(text(R.string.error_sign_in), host.status.text)
        assertFalse(ApiClient.isLoggedIn)
        assertEquals("", host.field.text.toString())
    }

    @Test
    fun switchKeyboardDropsTheTake() {
        feedMic(speech())
        host.touch(MotionEvent.ACTION_DOWN)
        hold(1000)
        // Switching keyboards drops the take, so the lift that follows does nothing.
        host.switchButton.performClick()
        assertEquals(text(R.string.state_idle), host.status.text)
        host.touch(MotionEvent.ACTION_UP)
        hold(500)
        assertEquals(text(R.string.state_idle), host.status.text)
        assertEquals("", host.field.text.toString())
    }

    @Test
    fun anotherFieldDropsTheUploadingTake() {
        feedMic(speech())
        host.touch(MotionEvent.ACTION_DOWN)
        hold(3200)
        host.touch(MotionEvent.ACTION_UP)
        assertEquals(text(R.string.state_transcribing), host.status.text)
        val other = EditText(host.app)
        // Focusing another field while the take uploads drops it; the next take is typed into the
        // new field.
        host.focus(other)
        assertEquals(text(R.string.state_idle), host.status.text)
        dictate(speech(), 3200)
        assertEquals("go forward ten meters ", other.text.toString())
        assertEquals("", host.field.text.toString())
    }
}
