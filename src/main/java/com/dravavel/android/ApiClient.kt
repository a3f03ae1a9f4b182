/*
 * Wraps the backend's HTTP API as a singleton of blocking OkHttp calls on the caller's thread,
 * covering sign-in, dictation uploads and dictionary and snippet management. init must run first:
 * until then prefs is null, so the token getters return null, isLoggedIn is false and authed calls
 * throw ApiException(401). Login and approved device polls save the access token, refresh token
 * and user JSON through storeSession. Authed calls send the stored access token; on a 401 they
 * call refresh with the token that failed and retry once with whatever token is stored afterward.
 * Non-2xx responses become ApiException, carrying the status and the server's "error" text or a
 * generic message.
 */
package com.dravavel.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the backend. Keeps the access + refresh tokens in SharedPreferences
 * and silently refreshes once on a 401.
 */
object ApiClient {

    /** The backend's address; the system property redflow.apiUrl points it elsewhere (the stand-in). */
    val BASE_URL: String get() = System.getProperty("redflow.apiUrl") ?: "https://api.dictation.example"

    /**
     * These preference keys belong to one private file, and clearTokens removes all three
     * together.
     */
    private const val PREFS_NAME = "redflow_auth"
    private const val KEY_ACCESS = "accessToken"
    private const val KEY_REFRESH = "refreshToken"
    private const val KEY_USER = "user"

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    private val WAV_TYPE = "audio/wav".toMediaType()

    /**
     * One client is shared by every call. A read may wait up to 120 s, for example for a long
     * transcription reply, before it fails with an IOException.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so that the double-checked assignment in init is seen by other threads. The field
     * stays null until init runs.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    /** Opens the auth preferences; later calls are no-ops. */
    fun init(context: Context) {
        // The unlocked check skips locking once prefs is set. The re-check under the lock means
        // two racing first calls open the file only once.
        if (prefs == null) {
            synchronized(this) {
                if (prefs == null) {
                    // The application context is used, so the singleton never keeps the passed-in
                    // context alive.
                    prefs = context.applicationContext
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                }
            }
        }
    }

    /**
     * Returns null both when nothing is stored and when init has not run yet.
     */
    fun getAccessToken(): String? = prefs?.getString(KEY_ACCESS, null)
    fun getRefreshToken(): String? = prefs?.getString(KEY_REFRESH, null)
    /**
     * A stored user string that is not valid JSON yields null instead of throwing.
     */
    fun getUserJson(): JSONObject? = prefs?.getString(KEY_USER, null)?.let {
        try {
            JSONObject(it)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Both tokens must be present; a stored access token alone does not count as logged in.
     */
    val isLoggedIn: Boolean get() = getAccessToken() != null && getRefreshToken() != null

    fun clearTokens() {
        prefs?.edit()?.remove(KEY_ACCESS)?.remove(KEY_REFRESH)?.remove(KEY_USER)?.apply()
    }

    /**
     * Saves a session only when both tokens are non-empty; otherwise the stored session stays as
     * it was. The user is written only if the response has a "user" object, so a refresh reply
     * without one keeps the previously stored user.
     */
    private fun storeSession(json: JSONObject) {
        val access = json.optString("accessToken", "")
        val refresh = json.optString("refreshToken", "")
        if (access.isEmpty() || refresh.isEmpty()) return
        prefs?.edit()?.apply {
            putString(KEY_ACCESS, access)
            putString(KEY_REFRESH, refresh)
            json.optJSONObject("user")?.let { putString(KEY_USER, it.toString()) }
            apply()
        }
    }

    /**
     * code is the HTTP status, or 401 raised locally when there is no token or the refresh failed.
     */
    class ApiException(val code: Int, message: String) : Exception(message)

    // ---- Auth --------------------------------------------------------------

    /** POST /v1/auth/login; the returned session is stored. */
    @Throws(IOException::class, ApiException::class)
    fun login(email: String, password: String): JSONObject {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("deviceName", Build.MODEL)
            .put("platform", "android")
        val request = Request.Builder()
            .url("$BASE_URL/v1/auth/login")
            .post(body.toString().toRequestBody(JSON_TYPE))
            .build()
        /**
         * use closes the response. The body is read before the status check so that parseError can
         * read a failure message out of it.
         */
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, parseError(text, resp.code))
            }
            val json = JSONObject(text)
            // Stores the tokens before returning, so isLoggedIn is already true when the caller
            // sees the JSON.
            storeSession(json)
            return json
        }
    }

    /** POST /v1/auth/device/start. */
    @Throws(IOException::class, ApiException::class)
    fun deviceStart(): JSONObject {
        // Sends only device details. Nothing is stored here; the server's JSON is returned
        // unchanged.
        val body = JSONObject()
            .put("deviceName", Build.MODEL)
            .put("platform", "android")
        val request = Request.Builder()
            .url("$BASE_URL/v1/auth/device/start")
            .post(body.toString().toRequestBody(JSON_TYPE))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, parseError(text, resp.code))
            return JSONObject(text)
        }
    }

    /** POST /v1/auth/device/poll; stores the session once the status is "approved". */
    @Throws(IOException::class, ApiException::class)
    fun devicePoll(code: String): JSONObject {
        val body = JSONObject().put("code", code)
        val request = Request.Builder()
            .url("$BASE_URL/v1/auth/device/poll")
            .post(body.toString().toRequestBody(JSON_TYPE))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(resp.code, parseError(text, resp.code))
            val json = JSONObject(text)
            // Any status other than "approved" returns the JSON without touching the stored
            // tokens.
            if (json.optString("status") == "approved") storeSession(json)
            return json
        }
    }

    /**
     * POST /v1/auth/refresh — field is camelCase `refreshToken`.
     *
     * Single-flight: concurrent authed calls that hit a 401 would otherwise each refresh in
     * parallel. We serialize on `this` and re-check under the lock: if a sibling request already
     * stored a fresh access token (it differs from `staleAccess`, the one that 401'd), we just
     * return success instead of reusing the already-rotated refresh token.
     */
    @Synchronized
    fun refresh(staleAccess: String? = null): Boolean {
        // Example: calls A and B both get a 401 with token T1. A enters first and stores T2. B
        // then finds T2 differing from T1 and returns true with no network call, so it never
        // reuses the rotated refresh token. With staleAccess null the check is skipped and a
        // refresh always happens.
        val currentAccess = getAccessToken()
        if (currentAccess != null && staleAccess != null && currentAccess != staleAccess) {
            return true // another in-flight request already refreshed; retry with the new token
        }
        // Without a refresh token this returns false and sends no request.
        val refreshToken = getRefreshToken() ?: return false
        val body = JSONObject().put("refreshToken", refreshToken)
        val request = Request.Builder()
            .url("$BASE_URL/v1/auth/refresh")
            .post(body.toString().toRequestBody(JSON_TYPE))
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A 4xx wipes the session so that isLoggedIn turns false. A 5xx, or an
                    // IOException below, leaves the tokens in place for a later attempt.
                    if (resp.code in 400..499) clearTokens()
                    false
                } else {
                    storeSession(JSONObject(text))
                    true
                }
            }
        } catch (_: IOException) {
            false
        }
    }

    /** POST /v1/auth/logout. Best effort; always clears local tokens. */
    fun logout() {
        // The refresh token is read up front because clearTokens at the end erases it.
        val refreshToken = getRefreshToken()
        try {
            // The body is an empty object when no refresh token is stored.
            val body = JSONObject().let { if (refreshToken != null) it.put("refreshToken", refreshToken) else it }
            val builder = Request.Builder()
                .url("$BASE_URL/v1/auth/logout")
                .post(body.toString().toRequestBody(JSON_TYPE))
            getAccessToken()?.let { builder.header("Authorization", "Bearer $it") }
            // The response is closed unread; its status does not affect what happens next.
            client.newCall(builder.build()).execute().close()
        } catch (_: Exception) {
            // Ignore — we still drop local state.
        }
        // Runs whether the request succeeded, failed or threw.
        clearTokens()
    }

    /**
     * DELETE /v1/me — deletes the account. Throws on failure so the caller can tell the user;
     * on success local tokens are dropped.
     */
    @Throws(IOException::class, ApiException::class)
    fun deleteAccount() {
        // Tokens are cleared only when requestAuthedJson returns, which means a 2xx response; any
        // failure throws past this line.
        requestAuthedJson("DELETE", "/v1/me", null)
        clearTokens()
    }

    // ---- Dictation ---------------------------------------------------------

    /**
     * POST /v1/transcribe — multipart audio field `audio`, `source=android`.
     * Retries once after a silent refresh on 401. Returns the parsed payload.
     */
    @Throws(IOException::class, ApiException::class)
    fun transcribe(wavBytes: ByteArray): JSONObject {
        // Builds the whole request for each attempt, so the retry carries the token that is
        // current after the refresh.
        fun execute(token: String): Response {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "audio",
                    "audio.wav",
                    wavBytes.toRequestBody(WAV_TYPE),
                )
                .addFormDataPart("source", "android")
                .build()
            val request = Request.Builder()
                .url("$BASE_URL/v1/transcribe")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            return client.newCall(request).execute()
        }

        var token = getAccessToken() ?: throw ApiException(401, "Sign in required")
        var resp = execute(token)
        // The first response is closed before refreshing so its connection is released. refresh
        // gets the failed token so that a refresh already done by another thread is reused.
        if (resp.code == 401) {
            resp.close()
            if (!refresh(token)) throw ApiException(401, "Sign in required")
            token = getAccessToken() ?: throw ApiException(401, "Sign in required")
            // A second 401 is not retried again; it falls through to the ApiException below,
            // carrying the parsed error text.
            resp = execute(token)
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, parseError(text, r.code))
            return JSONObject(text)
        }
    }

    // ---- Streaming (incremental) dictation ---------------------------------
    // Audio is uploaded in numbered chunks of one session, then the final chunk finishes it.

    /** POST /v1/transcribe/chunk — multipart: audio (wav), session, seq. */
    @Throws(IOException::class, ApiException::class)
    fun transcribeChunk(sessionId: String, seq: Int, wavBytes: ByteArray): JSONObject {
        // executeAuthed calls this builder once, or twice after a 401 and a successful refresh.
        val resp = executeAuthed { token ->
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("audio", "chunk.wav", wavBytes.toRequestBody(WAV_TYPE))
                .addFormDataPart("session", sessionId)
                .addFormDataPart("seq", seq.toString())
                .build()
            Request.Builder()
                .url("$BASE_URL/v1/transcribe/chunk")
                .header("Authorization", "Bearer $token")
                .post(body).build()
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, parseError(text, r.code))
            return JSONObject(text)
        }
    }

    /** POST /v1/transcribe/finish — multipart: audio (final wav), session, seq, source. */
    @Throws(IOException::class, ApiException::class)
    fun transcribeFinish(
        sessionId: String,
        seq: Int,
        wavBytes: ByteArray,
        source: String,
    ): JSONObject {
        // Same flow as transcribeChunk, plus a source field whose value comes from the caller.
        val resp = executeAuthed { token ->
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("audio", "final.wav", wavBytes.toRequestBody(WAV_TYPE))
                .addFormDataPart("session", sessionId)
                .addFormDataPart("seq", seq.toString())
                .addFormDataPart("source", source)
                .build()
            Request.Builder()
                .url("$BASE_URL/v1/transcribe/finish")
                .header("Authorization", "Bearer $token")
                .post(body).build()
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, parseError(text, r.code))
            return JSONObject(text)
        }
    }

    /** POST /v1/warmup; the response is discarded. */
    @Throws(IOException::class, ApiException::class)
    fun warmup() {
        // Only a missing token, a failed refresh or an IOException throws here. A non-2xx reply is
        // closed without checking its status.
        val resp = executeAuthed { token ->
            Request.Builder()
                .url("$BASE_URL/v1/warmup")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(JSON_TYPE)).build()
        }
        resp.close()
    }

    // ---- Dictionary + snippets ---------------------------------------------

    /** GET /v1/dictionary. Returns the entries array. */
    @Throws(IOException::class, ApiException::class)
    fun dictionaryList(): JSONArray = requestAuthedJson("GET", "/v1/dictionary", null)
        .optJSONArray("entries") ?: JSONArray()

    /** POST /v1/dictionary { phrase, replacement? }. */
    @Throws(IOException::class, ApiException::class)
    fun dictionaryAdd(phrase: String, replacement: String?): JSONObject {
        val body = JSONObject().put("phrase", phrase)
        // A null or empty replacement is left out of the body rather than sent as an empty string.
        if (!replacement.isNullOrEmpty()) body.put("replacement", replacement)
        return requestAuthedJson("POST", "/v1/dictionary", body)
    }

    /** DELETE /v1/dictionary/{id}. */
    @Throws(IOException::class, ApiException::class)
    fun dictionaryDelete(id: String) {
        // The id goes into the path exactly as given.
        requestAuthedJson("DELETE", "/v1/dictionary/$id", null)
    }

    /** GET /v1/snippets. Returns the snippets array. */
    @Throws(IOException::class, ApiException::class)
    fun snippetsList(): JSONArray = requestAuthedJson("GET", "/v1/snippets", null)
        .optJSONArray("snippets") ?: JSONArray()

    /** POST /v1/snippets { trigger, expansion }. */
    @Throws(IOException::class, ApiException::class)
    fun snippetAdd(trigger: String, expansion: String): JSONObject =
        requestAuthedJson("POST", "/v1/snippets", JSONObject().put("trigger", trigger).put("expansion", expansion))

    /** DELETE /v1/snippets/{id}. */
    @Throws(IOException::class, ApiException::class)
    fun snippetDelete(id: String) {
        requestAuthedJson("DELETE", "/v1/snippets/$id", null)
    }

    /** Authed JSON request (GET/DELETE/POST) with one silent-refresh retry on 401. */
    private fun requestAuthedJson(method: String, path: String, body: JSONObject?): JSONObject {
        // Only "GET" and "DELETE" are matched by name; any other method string sends a POST, with
        // {} when body is null.
        val resp = executeAuthed { token ->
            val builder = Request.Builder().url(BASE_URL + path).header("Authorization", "Bearer $token")
            when (method) {
                "GET" -> builder.get()
                "DELETE" -> builder.delete()
                else -> builder.post((body ?: JSONObject()).toString().toRequestBody(JSON_TYPE))
            }
            builder.build()
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, parseError(text, r.code))
            // An empty success body, such as a reply with no content to a DELETE, becomes an empty
            // JSONObject instead of a parse error.
            return if (text.isEmpty()) JSONObject() else JSONObject(text)
        }
    }

    /** Run an authed request, retrying once after a silent refresh on a 401. */
    private fun executeAuthed(build: (String) -> Request): Response {
        // Throws before any network call if no access token is stored.
        val token = getAccessToken() ?: throw ApiException(401, "Sign in required")
        val first = client.newCall(build(token)).execute()
        // Any status other than 401, success or failure, goes back to the caller, which must close
        // it.
        if (first.code != 401) return first
        first.close()
        if (!refresh(token)) throw ApiException(401, "Sign in required")
        val fresh = getAccessToken() ?: throw ApiException(401, "Sign in required")
        // The retried response is returned whatever its status, so a second 401 reaches the
        // caller's error handling.
        return client.newCall(build(fresh)).execute()
    }

    /**
     * Example: the body {"error":"Bad password"} with code 401 gives "Bad password". A non-JSON
     * body, or an empty "error" value, gives "Request failed (401)".
     */
    private fun parseError(bodyText: String, code: Int): String {
        return try {
            val obj = JSONObject(bodyText)
            obj.optString("error", "").ifEmpty { "Request failed ($code)" }
        } catch (_: Exception) {
            "Request failed ($code)"
        }
    }
}
