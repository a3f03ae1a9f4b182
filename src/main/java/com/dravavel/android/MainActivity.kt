/*
 * Shows the screen the keyboard opens and switches between the sign-in form and the settings by
 * the stored session. Sign-in runs on a single background thread and posts its outcome back to the
 * main thread, where the form or settings are updated. The live-transcription switch reads and
 * writes the flag through ChunkedDictation's preference helpers. When started with
 * EXTRA_REQUEST_MIC set, onCreate also asks for RECORD_AUDIO.
 */
package com.dravavel.android

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The RedFlow app screen the keyboard opens: the sign-in form while signed out, the
 * live-transcription switch once signed in, and the mic permission request when asked for.
 */
class MainActivity : Activity() {

    /**
     * Views may only be touched on the main thread, so sign-in results are posted back through
     * this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread keeps the blocking login call off the main thread; it is shut down in onDestroy.
     */
    private val netExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before showSection, which reads ApiClient.isLoggedIn.
        ApiClient.init(this)

        requireViewById<Button>(R.id.btnLogin).setOnClickListener { signIn() }
        requireViewById<Switch>(R.id.switchLiveTranscribe).apply {
            // The switch starts from the stored flag, and each toggle writes it at once, so the
            // keyboard sees the change on its next take.
            isChecked = ChunkedDictation.isEnabled(this@MainActivity)
            setOnCheckedChangeListener { _, on -> ChunkedDictation.setEnabled(this@MainActivity, on) }
        }
        showSection()

        if (intent.getBooleanExtra(EXTRA_REQUEST_MIC, false)) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC_CODE)
        }
    }

    override fun onDestroy() {
        // shutdown accepts no new sign-ins but lets one already running finish.
        netExecutor.shutdown()
        super.onDestroy()
    }

    /** The sign-in form while signed out, the settings once signed in. */
    private fun showSection() {
        val signedIn = ApiClient.isLoggedIn
        // Exactly one of the two scroll views is visible at a time: signed in hides the form and
        // shows the settings.
        requireViewById<View>(R.id.loginScroll).visibility = if (signedIn) View.GONE else View.VISIBLE
        requireViewById<View>(R.id.homeScroll).visibility = if (signedIn) View.VISIBLE else View.GONE
    }

    private fun signIn() {
        // The email is trimmed but the password is not, so spaces in a password are sent as typed.
        val email = requireViewById<EditText>(R.id.emailInput).text.toString().trim()
        val password = requireViewById<EditText>(R.id.passwordInput).text.toString()
        val error = requireViewById<TextView>(R.id.loginError)
        // An empty field is reported without any network call.
        if (email.isEmpty() || password.isEmpty()) {
            error.text = getString(R.string.error_fill_fields)
            error.visibility = View.VISIBLE
            return
        }
        error.visibility = View.GONE
        val button = requireViewById<Button>(R.id.btnLogin)
        // The button stays disabled until the posted result runs, which blocks a second sign-in
        // while one is in flight; it is re-enabled on every outcome.
        button.isEnabled = false
        netExecutor.execute {
            // null on success, otherwise the reason shown under the form.
            val failure = try {
                ApiClient.login(email, password)
                null
            } catch (e: ApiClient.ApiException) {
                // The server's own message is shown when it gives one.
                e.message ?: getString(R.string.error_generic)
            } catch (e: IOException) {
                getString(R.string.error_no_connection)
            }
            mainHandler.post {
                button.isEnabled = true
                if (failure == null) {
                    // showSection reads isLoggedIn again, which the successful login has just set.
                    showSection()
                } else {
                    error.text = failure
                    error.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        /** Boolean extra the keyboard sets when the mic permission is missing. */
        const val EXTRA_REQUEST_MIC = "com.dravavel.android.REQUEST_MIC"
        private const val REQUEST_MIC_CODE = 1
    }
}
