package com.dravavel.android

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

// What the tests and the start example share: the backend stand-in, a mic fed from a speech
// file, and the host's side of the keyboard.

const val DEMO_EMAIL = "demo@redflow.test"
const val DEMO_PASSWORD = "redflow-demo"
const val GO_FORWARD = "/usr/share/pocketsphinx/test/data/goforward.raw"

/** The backend stand-in, stubs/backend.js: launched when nothing listens yet, stopped with the JVM. */
object Backend {
    /** Where ApiClient is pointed (pom.xml sets redflow.apiUrl). */
    val url: String = System.getProperty("redflow.apiUrl") ?: "http://127.0.0.1:8787"

    fun ensureUp(at: String = url, accessTtlMs: Long? = null) {
        val uri = URI(at)
        if (isUp(uri)) return
        val builder = ProcessBuilder("node", "stubs/backend.js", uri.port.toString())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        accessTtlMs?.let { builder.environment()["ACCESS_TTL_MS"] = it.toString() }
        val process = builder.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (isUp(uri)) return
            Thread.sleep(100)
        }
        error("The backend stand-in did not start at $at")
    }

    private fun isUp(uri: URI) = try {
        Socket(uri.host, uri.port).close()
        true
    } catch (_: IOException) {
        false
    }
}

/** The PCM of a speech file: raw 16 kHz mono 16-bit, or a WAV of it with its 44-byte header dropped. */
fun speech(path: String = GO_FORWARD): ByteArray =
    File(path).readBytes().let { if (path.endsWith(".wav")) it.copyOfRange(44, it.size) else it }

/** Feeds the next AudioRecord from [pcm] at a live mic's pace; silence follows its end. */
fun feedMic(pcm: ByteArray) {
    val source = object : ShadowAudioRecord.AudioRecordSource {
        private var position = 0

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes / 32L)  // 32 bytes a millisecond
            val n = minOf(sizeInBytes, pcm.size - position).coerceAtLeast(0)
            System.arraycopy(pcm, position, audioData, offsetInBytes, n)
            audioData.fill(0, offsetInBytes + n, offsetInBytes + sizeInBytes)
            position += n
            return sizeInBytes
        }
    }
    ShadowAudioRecord.setSourceProvider { source }
}

/** Lets [ms] of real time pass with the main looper's clock kept in step, as on a device. */
fun hold(ms: Long) {
    val end = System.nanoTime() + ms * 1_000_000
    var last = System.nanoTime()
    while (System.nanoTime() < end) {
        Thread.sleep(20)
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
        last = now
    }
}

/** The host's side of the keyboard: RedFlowImeService built and bound to an EditText. */
class KeyboardHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val ime: RedFlowImeService = Robolectric.buildService(RedFlowImeService::class.java).create().get()
    val root = ime.onCreateInputView() as LinearLayout
    val field = EditText(app)

    val status get() = root.getChildAt(1) as TextView
    val hint: View get() = root.getChildAt(2)
    val mic: View get() = (root.getChildAt(3) as ViewGroup).getChildAt(0)
    val done: View get() = (root.getChildAt(3) as ViewGroup).getChildAt(1)
    val switchButton: View get() = root.getChildAt(4)

    init {
        focus(field)
    }

    /** The host binds the keyboard to [editor] and shows it there, as when that field is tapped. */
    fun focus(editor: EditText) {
        val info = EditorInfo()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(editor.onCreateInputConnection(info), info)
        ime.onStartInputView(info, false)
    }

    fun touch(action: Int, y: Float = 0f) {
        mic.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 0f, y, 0))
    }

    /** Waits (at most a minute) while the keyboard shows it is transcribing. */
    fun awaitResult() {
        val transcribing = app.getString(R.string.state_transcribing)
        val end = System.nanoTime() + 60_000_000_000L
        while (status.text.toString() == transcribing && System.nanoTime() < end) hold(50)
    }
}

/**
 * A backend on loopback that notes each path asked of it: it forwards to [target], or, with no
 * target, fails every call with a server error.
 */
class NotingBackend(private val target: String? = null) : AutoCloseable {
    val paths = CopyOnWriteArrayList<String>()
    private val client = OkHttpClient()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            paths += exchange.requestURI.path
            val body = exchange.requestBody.readAllBytes()
            val (code, reply) = if (target == null) {
                503 to """{"error":"Backend overloaded"}""".toByteArray()
            } else {
                val type = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
                val request = Request.Builder().url(target + exchange.requestURI)
                    .method(exchange.requestMethod, if (exchange.requestMethod == "GET") null else body.toRequestBody(type))
                exchange.requestHeaders.getFirst("Authorization")?.let { request.header("Authorization", it) }
                client.newCall(request.build()).execute().use { it.code to it.body!!.bytes() }
            }
            exchange.sendResponseHeaders(code, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
