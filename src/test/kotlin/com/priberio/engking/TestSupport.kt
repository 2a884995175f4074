package com.priberio.engking

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.priberio.engking.datastore.LocalLearningPrefs
import com.priberio.engking.datastore.LocalPrivacyConsent
import com.priberio.engking.datastore.LocalUsageStats
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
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

fun ComposeTestRule.texts(matcher: SemanticsMatcher) = onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes()
    .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

/** The tag lines ("<level>词  <word>  · <goal>池") and subtitles of every page, swiping through Home's pager. */
fun ComposeTestRule.pages(): Pair<Set<String>, Set<String>> {
    val tags = mutableSetOf<String>()
    val subtitles = mutableSetOf<String>()
    waitUntil(10_000) { texts(hasText("池", substring = true)).isNotEmpty() }
    val pager = onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    repeat(4) { pager.performTouchInput { swipeDown() } }
    repeat(5) {
        waitForIdle()
        tags += texts(hasText("池", substring = true))
        subtitles += texts(hasText(".", substring = true))
        pager.performTouchInput { swipeUp() }
    }
    return tags to subtitles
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

/** Runs [block] on a worker while the test thread drives the main looper, which Parse and the app call back on. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> runOffMain(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    awaitMain(30_000) { job.isCompleted }
    return job.getCompleted()
}

/** Runs [block] while the stand-in server is frozen: connections open but nothing answers. */
fun <T> withServerDown(block: () -> T): T {
    val pid = File("stubs/parse-server/run/parse.pid").readText().trim()
    ProcessBuilder("kill", "-STOP", pid).start().waitFor()
    try { return block() } finally { ProcessBuilder("kill", "-CONT", pid).start().waitFor() }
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

    /** Leaves exactly [rows] in [className]. */
    fun replaceAll(className: String, vararg rows: JSONObject) {
        val old = call("GET", "/classes/$className?limit=1000").optJSONArray("results")
        for (i in 0 until (old?.length() ?: 0)) call("DELETE", "/classes/$className/" + old!!.getJSONObject(i).getString("objectId"))
        rows.forEach { call("POST", "/classes/$className", it) }
    }

    fun find(className: String, where: JSONObject) =
        call("GET", "/classes/$className?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8")).getJSONArray("results")
}
