package com.dravavel.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

/**
 * Records 16 kHz mono 16-bit PCM from the mic on its own thread. The whole take is kept; a mark
 * tracks how much of it has already been drained as WAV (chunk uploads, then the tail after stop).
 */
class VoiceRecorder {

    @Volatile
    var isRecording = false
        private set

    private val lock = Any()
    private val take = ByteArrayOutputStream()  // guarded by lock
    private var drained = 0                     // guarded by lock
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private var startedAtNs = 0L

    /** Opens the mic and starts a new take; false, with nothing left running, when it can't. */
    fun start(): Boolean {
        if (isRecording) return false
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (minBuffer <= 0) return false
        var rec: AudioRecord? = null
        try {
            rec = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, maxOf(minBuffer, READ_BYTES * 2))
            if (rec.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("Mic not initialised")
            rec.startRecording()
        } catch (_: Exception) {
            // A SecurityException without the permission, or a mic that will not open.
            rec?.release()
            return false
        }
        synchronized(lock) {
            take.reset()
            drained = 0
        }
        record = rec
        startedAtNs = System.nanoTime()
        isRecording = true
        thread = Thread({ capture(rec) }, "VoiceRecorder").apply { start() }
        return true
    }

    private fun capture(rec: AudioRecord) {
        val buffer = ByteArray(READ_BYTES)
        while (isRecording) {
            val n = rec.read(buffer, 0, buffer.size)
            if (n < 0) break
            synchronized(lock) { take.write(buffer, 0, n) }
        }
    }

    /** The take's length so far. */
    fun elapsedMs(): Long = (System.nanoTime() - startedAtNs) / 1_000_000

    /** Ends the take and returns all of its PCM; what was not drained yet stays drainable. */
    fun stop(): ByteArray {
        halt()
        return synchronized(lock) { take.toByteArray() }
    }

    /** Ends the take and drops its audio. */
    fun cancel() {
        halt()
        synchronized(lock) {
            take.reset()
            drained = 0
        }
    }

    private fun halt() {
        isRecording = false
        val rec = record ?: return
        record = null
        // Stopping first releases a read that is blocked waiting for audio.
        try { rec.stop() } catch (_: IllegalStateException) { }
        thread?.join()
        thread = null
        rec.release()
    }

    /** False for a take too short (or too empty) to be worth transcribing. */
    fun isUsable(pcm: ByteArray, elapsedMs: Long): Boolean =
        elapsedMs >= MIN_TAKE_MS && pcm.size >= MIN_TAKE_MS * BYTES_PER_MS

    /** The PCM recorded since the last drain, as WAV; moves the mark to the end of the take. */
    fun drainRemainingWav(): ByteArray {
        val pcm = synchronized(lock) {
            val all = take.toByteArray()
            val rest = all.copyOfRange(drained, all.size)
            drained = all.size
            rest
        }
        return WavUtil.pcmToWav(pcm, SAMPLE_RATE, 1, 16)
    }

    companion object {
        const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val BYTES_PER_MS = SAMPLE_RATE * 2 / 1000
        /** 100 ms of audio per read. */
        private const val READ_BYTES = BYTES_PER_MS * 100
        /** Takes shorter than this are not transcribed. */
        private const val MIN_TAKE_MS = 300
    }
}
