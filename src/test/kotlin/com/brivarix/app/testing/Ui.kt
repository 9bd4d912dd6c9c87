package com.brivarix.app.testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and taps the activity's Compose content through its semantics, as a user sees it. */
class Ui(private val activity: Activity) {
    private fun root(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    /** Every window's content: the activity's and its dialogs'. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> =
        (listOf(activity.window.decorView) + WindowManagerGlobal.getInstance().windowViews)
            .distinct()
            .mapNotNull { root(it) }
            // Lays out what the last frame composed, as the next draw would.
            .onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Lets the app run (its looper and background work) until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("$what not seen; the screen shows ${texts()}")
            Thread.sleep(10)
        }
    }

    fun waitFor(text: String) = waitUntil("\"$text\"") { text in texts() }

    /** The system Back. */
    fun back() {
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Taps the enabled control labelled [text]. */
    fun tap(text: String) {
        waitUntil("a control \"$text\"") { clickable(text) != null }
        clickable(text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** The enabled clickable node that holds the text [text] (the text node itself or an ancestor). */
    private fun clickable(text: String): SemanticsNode? = nodes().filter { text in it.texts() }.firstNotNullOfOrNull { node ->
        generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?.takeIf { it.config.getOrNull(SemanticsProperties.Disabled) == null }
    }
}
