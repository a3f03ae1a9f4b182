package com.dravavel.android

import android.Manifest
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (not a test): RedFlow in its host, dictating a speech file.
 *   mvn test -Dtest=RedFlowStart [-Dspeech=FILE] [-Dlock=true] [-Dlive=true]
 */
@RunWith(RobolectricTestRunner::class)
class RedFlowStart {

    @Test
    fun dictate() {
        Backend.ensureUp()

        // The person signs in on the app screen, turns live transcription on if asked, and allows the mic.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<EditText>(R.id.emailInput).setText(DEMO_EMAIL)
        activity.requireViewById<EditText>(R.id.passwordInput).setText(DEMO_PASSWORD)
        activity.requireViewById<View>(R.id.btnLogin).performClick()
        while (activity.requireViewById<View>(R.id.homeScroll).visibility != View.VISIBLE) hold(50)
        println("signed in as $DEMO_EMAIL")
        if (System.getProperty("live") == "true") activity.requireViewById<View>(R.id.switchLiveTranscribe).performClick()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // The keyboard comes up under a text field; each status line it shows is printed.
        val host = KeyboardHost()
        println("status: ${host.status.text}")
        host.status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = println("status: $s")
        })

        // The person holds the mic while the file plays into it, then lifts (or locks and taps Done).
        val pcm = speech(System.getProperty("speech") ?: GO_FORWARD)
        feedMic(pcm)
        host.touch(MotionEvent.ACTION_DOWN)
        val lock = System.getProperty("lock") == "true"
        if (lock) {
            host.touch(MotionEvent.ACTION_MOVE, -100 * activity.resources.displayMetrics.density)
            host.touch(MotionEvent.ACTION_UP)
        }
        hold(pcm.size / 32L + 300)
        if (lock) host.done.performClick() else host.touch(MotionEvent.ACTION_UP)
        host.awaitResult()
        println("typed: \"${host.field.text}\"")
    }
}
