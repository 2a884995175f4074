package com.priberio.engking

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.priberio.engking.datastore.LocalLearningPrefs
import com.priberio.engking.datastore.LocalPrivacyConsent
import com.priberio.engking.datastore.LocalUsageStats
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

val context: Context get() = ApplicationProvider.getApplicationContext()

/** Puts the stores the tests read back to a fresh install's state. */
fun resetStores() = runBlocking {
    LocalUsageStats.clear(context)
    for (goal in listOf("primary", "cet4")) for (scope in listOf("new", "all")) LocalLearningPrefs.clearViewed(context, "${goal}_$scope")
    LocalLearningPrefs.setSelectedGoalId(context, "primary")
    LocalLearningPrefs.setWordScope(context, "new")
}

/** Stores the privacy choice, then starts MainActivity as the launcher would. */
fun launchApp(agreed: Boolean = true): ActivityScenario<MainActivity> {
    runBlocking { LocalPrivacyConsent.saveAgreed(context, agreed) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Runs the main looper until [done] holds: Parse hands its callbacks to the main thread. */
fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The stand-in server's REST API with the master key, to set up and read back what the app did. */
object StandIn {
    private val http = OkHttpClient()

    fun call(method: String, path: String, body: JSONObject? = null, session: String? = null): JSONObject {
        val request = Request.Builder()
            .url(BuildConfig.PARSE_SERVER_URL + path)
            .header("X-Parse-Application-Id", BuildConfig.PARSE_APP_ID)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        if (session == null) request.header("X-Parse-Master-Key", "engkingMasterKey") else request.header("X-Parse-Session-Token", session)
        http.newCall(request.build()).execute().use { return JSONObject(it.body!!.string()) }
    }

    fun find(className: String, where: JSONObject) =
        call("GET", "/classes/$className?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8")).getJSONArray("results")
}
