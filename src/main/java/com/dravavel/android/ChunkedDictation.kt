package com.dravavel.android

import android.content.Context
import android.os.Handler
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Live transcription: while the take records, every [CHUNK_MS] a chunk is cut from the recorder
 * and uploaded as part of one session; [finish] sends the tail and returns the whole transcript.
 */
class ChunkedDictation(private val recorder: VoiceRecorder, private val handler: Handler) {

    private var sessionId = ""
    @Volatile private var nextSeq = 0
    @Volatile private var cancelled = false
    @Volatile private var failure: Exception? = null

    /** One thread, so chunks go out in seq order. */
    private val uploads = Executors.newSingleThreadExecutor()

    private val poll = object : Runnable {
        override fun run() {
            if (!recorder.isRecording) return
            cutChunk()
            handler.postDelayed(this, CHUNK_MS)
        }
    }

    fun start() {
        sessionId = UUID.randomUUID().toString()
        handler.postDelayed(poll, CHUNK_MS)
    }

    private fun cutChunk() {
        val seq = nextSeq++
        val wav = recorder.drainRemainingWav()
        val session = sessionId
        uploads.execute {
            if (cancelled || failure != null) return@execute
            try {
                ApiClient.transcribeChunk(session, seq, wav)
            } catch (e: Exception) {
                failure = e
            }
        }
    }

    fun hasChunks(): Boolean = nextSeq > 0

    fun stopPolling() {
        handler.removeCallbacks(poll)
    }

    /** Stops cutting; nothing more of this take reaches the network. */
    fun cancel() {
        cancelled = true
        stopPolling()
        uploads.shutdownNow()
    }

    /** Waits for the chunks in flight, then sends the tail; a failed chunk upload is thrown. */
    @Throws(IOException::class, ApiClient.ApiException::class)
    fun finish(tailWav: ByteArray): JSONObject {
        uploads.shutdown()
        if (!uploads.awaitTermination(2, TimeUnit.MINUTES)) throw IOException("Chunk upload timed out")
        failure?.let { throw it }
        return ApiClient.transcribeFinish(sessionId, nextSeq, tailWav, "android")
    }

    companion object {
        /** Length of each chunk cut while recording. */
        const val CHUNK_MS = 3000L

        private const val PREFS_NAME = "redflow_settings"
        private const val KEY_LIVE = "liveTranscribe"

        /** The live-transcription setting (off unless switched on in the app). */
        fun isEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LIVE, false)

        fun setEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LIVE, enabled).apply()
        }
    }
}
