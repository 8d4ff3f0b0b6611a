package com.elnoto.yueliuli

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Empties the app's DataStores (progress, achievements, activation), which outlive a test in the JVM. */
fun clearAppData() = runBlocking {
    // Each DataStore is a top-level property in a Kotlin file class ("…Kt"). Its getter is called
    // by reflection with the context as receiver.
    listOf(
        "progress.ProgressStoreKt" to "getProgressDataStore",
        "progress.AchievementStoreKt" to "getAchievementDataStore",
        "subscription.ActivationStoreKt" to "getActivationDataStore",
    ).forEach { (fileClass, getter) ->
        @Suppress("UNCHECKED_CAST")
        val store = Class.forName("com.elnoto.yueliuli.$fileClass").getDeclaredMethod(getter, Context::class.java)
            .apply { isAccessible = true }
            .invoke(null, ApplicationProvider.getApplicationContext<Context>()) as DataStore<Preferences>
        // Clearing the preferences leaves each store usable, with no values.
        store.edit { it.clear() }
    }
}

/**
 * Drives an activity's Compose content through its semantics tree, as a user would; pass a dialog's
 * window (e.g. a bottom sheet's) to drive that instead.
 */
class UiDriver(activity: Activity, private val window: Window = activity.window) {
    /** Laid out first, as a frame would, so that positions and new nodes are current. */
    @OptIn(ExperimentalComposeUiApi::class)
    private val root: RootForTest
        get() = (composeView(window.decorView) as RootForTest).apply { measureAndLayoutForTest() }

    /**
     * The class is matched by name. The search is depth-first and takes the first match.
     */
    private fun composeView(view: View): View? = when {
        view.javaClass.name == "androidx.compose.ui.platform.AndroidComposeView" -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * The merged nodes: a node that merges its descendants (e.g. a clickable card) stands for them;
     * clickable parts inside it (e.g. the card's buttons) are its children.
     */
    private fun nodes(node: SemanticsNode = root.semanticsOwner.rootSemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * EditableText comes first, so a field's current value counts as its text.
     */
    private fun SemanticsNode.texts(): List<String> =
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) + config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Runs the main looper for about ms milliseconds while background work (Dispatchers.IO) goes on. */
    fun idle(ms: Long = 50) = repeat((ms / 10).toInt()) {
        // idleFor moves the fake clock on 10 ms. The real sleep that follows lets IO threads make
        // progress. For example, ms = 50 gives five rounds, and ms below 10 gives none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }

    /** Idles until condition holds; fails after about 30 s with the texts on screen. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // 1500 rounds × idle(20) = 1500 × 20 ms = 30 s of sleeping, plus the time the condition
        // checks take.
        repeat(1500) {
            if (condition()) return
            idle(20)
        }
        throw AssertionError("timed out waiting for $what; on screen: ${texts()}")
    }

    /** The texts on screen, one entry a node (a clickable card's texts joined by " | "), top to bottom. */
    fun texts(): List<String> {
        // A node counts as on screen only if its bounds overlap the root's bounds.
        val screen = root.semanticsOwner.rootSemanticsNode.boundsInRoot
        return nodes().filter { it.texts().isNotEmpty() && it.boundsInRoot.overlaps(screen) }
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
            .map { it.texts().joinToString(" | ") }
    }

    /** True when some text on screen contains text. */
    fun shows(text: String) = texts().any { text in it }

    /**
     * Clicks the clickable node whose only text is text (else one with a text equal to it, else
     * containing it), also when it lies below the visible part of a list that has composed it.
     */
    fun click(text: String) {
        val clickable = nodes().filter { SemanticsActions.OnClick in it.config }
        // The matches are tried in order: exactly [text], then one text equal to text, then one
        // text containing it.
        val node = clickable.firstOrNull { it.texts() == listOf(text) } ?: clickable.firstOrNull { text in it.texts() }
            ?: clickable.firstOrNull { n -> n.texts().any { text in it } }
            ?: throw AssertionError("nothing clickable shows \"$text\"; on screen: ${texts()}")
        // The action is called directly, not through a touch, so nodes outside the visible area
        // can be clicked.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Scrolls the tallest scrollable on screen by most of its height, down (or up); down, a half-open
     * bottom sheet expands first, as a drag on it would.
     */
    fun scroll(up: Boolean = false) {
        // When a sheet can still expand, a scroll down only expands it. Scrolling its content
        // takes a second call.
        val sheet = nodes().firstOrNull { SemanticsActions.Expand in it.config }
        if (!up && sheet != null) {
            sheet.config[SemanticsActions.Expand].action!!.invoke()
            return idle()
        }
        val node = nodes().filter { SemanticsActions.ScrollBy in it.config }.maxByOrNull { it.boundsInRoot.height }
            ?: throw AssertionError("nothing scrolls; on screen: ${texts()}")
        // Scrolls by 0.8 of the node's height, so some content stays in view across the scroll.
        node.config[SemanticsActions.ScrollBy].action!!.invoke(0f, node.boundsInRoot.height * if (up) -0.8f else 0.8f)
        idle()
    }

    /** Types text into the focused text field, replacing what it holds. */
    fun type(text: String) {
        // Throws when no field is focused, so click the field before typing.
        val node = nodes().first { it.config.getOrNull(SemanticsProperties.Focused) == true }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }
}
