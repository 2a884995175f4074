/*
 * Launches MainActivity and, on its main thread, draws every root window onto one bitmap sized to
 * the activity's decor view, so a window reaching past those bounds is clipped. The windows are
 * taken in WindowManagerGlobal's order, so later windows paint over earlier ones. Afterwards it
 * walks each Compose root's unmerged semantics tree and joins the texts into one printed line per
 * root.
 */
package com.priberio.engking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (./run.sh start), not a test: Robolectric creates LearnEnglishApp and
 * MainActivity from the manifest on a fresh install; every window on screen is drawn, in order,
 * to target/start-screen.png and the text of each is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Only used after the launch, to read the semantics trees of all Compose roots.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            rule.waitForIdle()
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Lists every root view, including dialogs and popups, not only the activity's window.
            val windows = WindowManagerGlobal.getInstance()
            for (name in windows.viewRootNames) {
                val view = windows.getRootView(name)
                // Each window is shifted to its screen position. save and restore undo the shift,
                // so the next window starts from the origin.
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            // The path is relative to the working directory. PNG is lossless, so the quality value
            // of 100 has no effect on the output.
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("The screen is drawn to target/start-screen.png. Its text, window by window:")
        // Pre-order walk that lists a node's own Text entries before those of its children, depth
        // first.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        // useUnmergedTree keeps the texts of child nodes separate instead of merging them into
        // their parents.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { println(texts(it).joinToString(" | ")) }
    }
}
