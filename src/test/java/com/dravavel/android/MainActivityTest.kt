/*
 * Builds MainActivity under Robolectric against the local backend, with tokens cleared before each
 * test. It covers the sign-in form's three outcomes (empty field, refused password, success), the
 * RECORD_AUDIO request raised by the intent extra, and the live-transcription switch writing its
 * preference.
 */
package com.dravavel.android

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        Backend.ensureUp()
        ApiClient.init(RuntimeEnvironment.getApplication())
        ApiClient.clearTokens()
    }

    @Test
    fun signInFormChecksFieldsAndShowsWhyItFailed() {
        // setup() takes the activity through onCreate to the resumed state, so the views and
        // listeners are in place.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val email = activity.requireViewById<EditText>(R.id.emailInput)
        val password = activity.requireViewById<EditText>(R.id.passwordInput)
        val button = activity.requireViewById<Button>(R.id.btnLogin)
        val error = activity.requireViewById<TextView>(R.id.loginError)
        // Clicks and then waits in 50 ms steps until the button is enabled again; MainActivity
        // re-enables it only in the posted result, so the checks after each call see that
        // sign-in's outcome.
        fun signIn() {
            button.performClick()
            while (!button.isEnabled) hold(50)
        }
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.loginScroll).visibility)

        // Only the email is filled in, so the empty-field message is shown and no request is made.
        email.setText(DEMO_EMAIL)
        signIn()
        assertEquals(activity.getString(R.string.error_fill_fields), error.text)
        assertFalse(ApiClient.isLoggedIn)

        password.setText("wrong")
        signIn()
        // The server's refusal text is shown under the form as it was sent.
        assertEquals("Wrong email or password", error.text)
        assertFalse(ApiClient.isLoggedIn)

        password.setText(DEMO_PASSWORD)
        signIn()
        assertTrue(ApiClient.isLoggedIn)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.loginScroll).visibility)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.homeScroll).visibility)
    }

    @Test
    fun openedForTheMicItAsksForRecordAudio() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_REQUEST_MIC, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Robolectric records the permission request that onCreate made because of the extra.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun liveTranscriptionSwitchStoresTheFlag() {
        // Signing in before the activity is built makes it open on the settings, where the switch
        // lives.
        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val live = activity.requireViewById<Switch>(R.id.switchLiveTranscribe)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.homeScroll).visibility)
        assertFalse(live.isChecked)
        // Each click toggles the switch and fires its listener, which writes the preference
        // straight away.
        live.performClick()
        assertTrue(ChunkedDictation.isEnabled(activity))
        live.performClick()
        assertFalse(ChunkedDictation.isEnabled(activity))
    }
}
