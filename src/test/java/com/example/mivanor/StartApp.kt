package com.example.mivanor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.time.Duration

/**
 * Not a test: starts the app under Robolectric, runs the given steps, prints each window's text
 * tree and writes a screenshot (README: Start). Left out of the normal test run (pom.xml).
 *   mvn test -Dtest=StartApp -Dstart.steps="type:demo-office;click:开始链接;wait:5;click:组网管理"
 * Steps, in order: type:TEXT (into the text field), click:TEXT (text or content description),
 * longclick:TEXT, wait:SECONDS (real time, the main looper kept running). -Dstart.consent=false
 * leaves the VPN consent dialog unanswered.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /**
     * In the constructor, so it runs before the rule starts the activity; consent counts as given
     * unless start.consent=false.
     */
    init {
        if (System.getProperty("start.consent") != "false") ShadowVpnService.setPrepareResult(null)
    }

    // Effects resume on the main thread, as on a device, not on the rule's default effect dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Test
    fun start() {
        settle(1)
        // Blank steps are skipped; each step splits at the first ':' only, so an argument may
        // contain ':', and a missing one becomes "".
        System.getProperty("start.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val (what, arg) = step.trim().split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("step: $what $arg")
            // Queried again at every use, in the unmerged tree, so text inside merged nodes such
            // as buttons is found; the first match wins.
            val node = { rule.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true).onFirst() }
            // An unknown step name does nothing; "wait" with a non-number throws.
            when (what) {
                "type" -> rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(arg)
                "click" -> node().performClick()
                // Held across a settle: the long-press timeout runs on the main looper's clock.
                "longclick" -> { node().performTouchInput { down(center) }; settle(1); node().performTouchInput { up() } }
                "wait" -> settle(arg.toInt())
            }
            settle(1)
        }
        val app = shadowOf(rule.activity.application)
        // Drains the started activities; the sequence ends at the first null.
        generateSequence { app.nextStartedActivity }.forEach { println("started activity: $it") }
        ShadowToast.shownToastCount().takeIf { it > 0 }?.let { println("last toast: ${ShadowToast.getTextOfLatestToast()}") }
        // One root per window, so dialogs and popups are printed too.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
            println("=== window ${i + 1}"); dump(root, 0)
        }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The window is drawn on the UI thread, where views expect to be drawn.
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        // absoluteFile makes parentFile non-null even for a bare file name.
        val out = File(System.getProperty("start.png", "target/screenshots/start.png")).absoluteFile
        out.parentFile!!.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot (activity window only): $out")
    }

    /** Lets background work run for the given seconds of real time, the main looper following. */
    private fun settle(seconds: Int) {
        // Ten ticks per second, e.g. settle(5) is 50 ticks of 100 ms; each tick moves real time,
        // the main looper and the compose clock together, so none runs ahead.
        repeat(seconds * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
        }
        rule.waitForIdle()
    }

    private fun dump(n: SemanticsNode, depth: Int) {
        val c = n.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString()?.let { "text=\"$it\"" },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "edit=\"$it\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let { "desc=\"$it\"" },
            c.getOrNull(SemanticsProperties.Role)?.let { "role=$it" },
            c.getOrNull(SemanticsProperties.Selected)?.let { "selected=$it" },
            if (c.contains(SemanticsActions.OnClick)) "clickable" else null,
        )
        // A node with nothing to print adds no indent; its children stay at its depth.
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { dump(it, if (parts.isNotEmpty()) depth + 1 else depth) }
    }
}
