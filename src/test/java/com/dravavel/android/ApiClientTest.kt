/*
 * Runs ApiClient's public calls over HTTP against a local backend started by Backend.ensureUp,
 * under Robolectric so ApiClient.init gets an application context. setUp clears the tokens, so
 * every test begins signed out. Several tests point the "redflow.apiUrl" system property at
 * another server or at an unreachable port, and tearDown points it back at Backend.url. A separate
 * OkHttp client plays a second party, such as the web approval page or a logout from another
 * device, changing server state behind ApiClient's back.
 */
package com.dravavel.android

import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ApiClient's public calls against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    /**
     * A plain client: its requests carry only what is built into them here.
     */
    private val http = OkHttpClient()

    @Before
    fun setUp() {
        Backend.ensureUp()
        ApiClient.init(RuntimeEnvironment.getApplication())
        ApiClient.clearTokens()
    }

    @After
    fun tearDown() {
        // Restores the default server for the next test after tests that changed the URL.
        System.setProperty("redflow.apiUrl", Backend.url)
    }

    /**
     * Passes only when the call throws an ApiException with this code. A normal return reaches
     * fail, whose AssertionError is not caught here; any other exception type propagates.
     */
    private fun assertApiError(code: Int, call: () -> Unit) {
        try {
            call()
            fail("expected HTTP $code")
        } catch (e: ApiClient.ApiException) {
            assertEquals(code, e.code)
        }
    }

    @Test
    fun loginStoresTheSession() {
        // A wrong password gives 401 and stores no session.
        assertApiError(401) { ApiClient.login(DEMO_EMAIL, "wrong") }
        assertFalse(ApiClient.isLoggedIn)

        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        assertTrue(ApiClient.isLoggedIn)
        assertEquals(DEMO_EMAIL, ApiClient.getUserJson()?.getString("email"))
        // clearTokens drops the stored user JSON along with the tokens.
        ApiClient.clearTokens()
        assertFalse(ApiClient.isLoggedIn)
        assertNull(ApiClient.getUserJson())
    }

    @Test
    fun deviceSignInIsApprovedOnTheWebPage() {
        // The device flow: deviceStart returns a code and a verification URL, and polling before
        // approval reads "pending".
        val start = ApiClient.deviceStart()
        val code = start.getString("code")
        assertEquals("pending", ApiClient.devicePoll(code).getString("status"))
        assertFalse(ApiClient.isLoggedIn)

        val form = FormBody.Builder().add("code", code).add("email", DEMO_EMAIL).add("password", DEMO_PASSWORD).build()
        // The query string is cut off because the code is posted as a form field instead.
        val page = start.getString("verificationUrl").substringBefore("?")
        http.newCall(Request.Builder().url(page).post(form).build()).execute().use { assertEquals(200, it.code) }

        assertEquals("approved", ApiClient.devicePoll(code).getString("status"))
        assertTrue(ApiClient.isLoggedIn)
        assertEquals(DEMO_EMAIL, ApiClient.getUserJson()?.getString("email"))
        // After an approval has been read once, the same code polls as "expired", so it can be
        // used only once.
        assertEquals("expired", ApiClient.devicePoll(code).getString("status"))
    }

    @Test
    fun expiredAccessIsRefreshedOnceAndARefusedRefreshSignsOut() {
        val shortLived = "http://127.0.0.1:8788"
        // A second backend whose access tokens last 500 ms; the 700 ms sleep outlives that, so the
        // next call must refresh first.
        Backend.ensureUp(shortLived, accessTtlMs = 500)
        System.setProperty("redflow.apiUrl", shortLived)
        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        val access = ApiClient.getAccessToken()
        val refresh = ApiClient.getRefreshToken()
        Thread.sleep(700)
        ApiClient.dictionaryList()
        // Both tokens differ afterwards, so the refresh rotates the refresh token as well as the
        // access token.
        assertNotEquals(access, ApiClient.getAccessToken())
        assertNotEquals(refresh, ApiClient.getRefreshToken())

        // The session is ended elsewhere: the refresh is refused and the local session dropped.
        val logout = JSONObject().put("refreshToken", ApiClient.getRefreshToken()).toString()
        http.newCall(Request.Builder().url("$shortLived/v1/auth/logout").post(logout.toRequestBody()).build()).execute().close()
        assertApiError(401) { ApiClient.snippetsList() }
        assertFalse(ApiClient.isLoggedIn)
    }

    @Test
    fun logoutAlwaysClearsAndDeleteAccountClearsOnceConfirmed() {
        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        // Port 1 does not answer, yet logout still clears the local session.
        System.setProperty("redflow.apiUrl", "http://127.0.0.1:1")
        ApiClient.logout()
        assertFalse(ApiClient.isLoggedIn)

        System.setProperty("redflow.apiUrl", Backend.url)
        ApiClient.login("leaving@redflow.test", "redflow-leaving")
        System.setProperty("redflow.apiUrl", "http://127.0.0.1:1")
        // With no connection, deleteAccount throws IOException and keeps the session; it is
        // cleared only once the server confirms the deletion.
        try {
            ApiClient.deleteAccount()
            fail("expected no connection")
        } catch (_: IOException) {
        }
        assertTrue(ApiClient.isLoggedIn)

        System.setProperty("redflow.apiUrl", Backend.url)
        ApiClient.deleteAccount()
        assertFalse(ApiClient.isLoggedIn)
        // A deleted account can no longer sign in.
        assertApiError(401) { ApiClient.login("leaving@redflow.test", "redflow-leaving") }
    }

    @Test
    fun dictationCalls() {
        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        ApiClient.warmup()
        val pcm = speech()
        assertEquals("go forward ten meters", ApiClient.transcribe(WavUtil.pcmToWav(pcm, 16000, 1, 16)).getString("text"))

        // Halving and then clearing the low bit keeps the split on a whole 16-bit sample, e.g.
        // 10002 bytes gives 5001, which becomes 5000.
        val half = pcm.size / 2 and 1.inv()
        ApiClient.transcribeChunk("take-1", 0, WavUtil.pcmToWav(pcm.copyOfRange(0, half), 16000, 1, 16))
        val last = WavUtil.pcmToWav(pcm.copyOfRange(half, pcm.size), 16000, 1, 16)
        // The finish seq is 1, the number of chunks sent before the tail, as
        // ChunkedDictation.finish passes nextSeq; the joined result matches the whole-take
        // transcript.
        assertEquals("go forward ten meters", ApiClient.transcribeFinish("take-1", 1, last, "android").getString("text"))
    }

    @Test
    fun dictionaryListAddDelete() {
        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        val word = ApiClient.dictionaryAdd("redflow", "RedFlow")
        ApiClient.dictionaryAdd("kubernetes", "")
        val entries = ApiClient.dictionaryList()
        // Entries come back in the order they were added, and an empty replacement is stored as
        // null.
        assertEquals(2, entries.length())
        assertEquals("RedFlow", entries.getJSONObject(0).getString("replacement"))
        assertTrue(entries.getJSONObject(1).isNull("replacement"))

        ApiClient.dictionaryDelete(word.getString("id"))
        ApiClient.dictionaryDelete(entries.getJSONObject(1).getString("id"))
        assertEquals(0, ApiClient.dictionaryList().length())
        // A second delete of the same id gives 404.
        assertApiError(404) { ApiClient.dictionaryDelete(word.getString("id")) }
    }

    @Test
    fun snippetsListAddDelete() {
        ApiClient.login(DEMO_EMAIL, DEMO_PASSWORD)
        val snippet = ApiClient.snippetAdd("my address", "1 Main Street")
        val list = ApiClient.snippetsList()
        assertEquals(1, list.length())
        assertEquals("1 Main Street", list.getJSONObject(0).getString("expansion"))

        ApiClient.snippetDelete(snippet.getString("id"))
        assertEquals(0, ApiClient.snippetsList().length())
        // As with dictionary words, deleting an id that is already gone gives 404.
        assertApiError(404) { ApiClient.snippetDelete(snippet.getString("id")) }
    }
}
