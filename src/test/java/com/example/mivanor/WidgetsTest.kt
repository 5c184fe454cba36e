/*
 * Renders the shared Compose widgets and the console screen on their own in a bare
 * ComponentActivity, checking each widget's branches through the text it shows. The host rule
 * registers that activity in Robolectric's package manager first, so createComposeRule, at order
 * 1, can launch it. State the widgets read, such as TestApi.linkTime, is set before setContent,
 * and tearDown closes TestApi so that none of it carries over to the next test.
 */
package com.example.mivanor

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.mivanor.net.TestApi
import com.example.mivanor.ui.console.ConsoleScreen
import com.example.mivanor.ui.entity.DetailEntity
import com.example.mivanor.ui.widget.CustomTextField
import com.example.mivanor.ui.widget.DetailPanel
import com.example.mivanor.ui.widget.UpdateDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.rules.ExternalResource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The shared widgets with their branches, and the console's link duration text. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    // The host activity of createComposeRule, which a merged test manifest would declare.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        // Registers ComponentActivity as a launcher activity in the shadow package manager, for
        // the compose rule to start.
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            val activity = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(activity)
            shadowOf(app.packageManager).addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            })
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Resets the session state, linkTime among it, that the console test sets.
     */
    @After
    fun tearDown() = TestApi.close()

    @Test
    fun genericDetailPanelShowsTheFirstFieldAsTitleAndTheOthersLabelled() {
        // The empty first label makes the first field the title; the other fields read "label:
        // value", and one with no value still shows "时延: ".
        rule.setContent { DetailPanel(DetailEntity("nas-box", "10.8.0.2/24"), DetailEntity::class, listOf("", "IP", "时间", "系统", "状态", "模式", "时延")) }
        rule.onNodeWithText("nas-box").assertIsDisplayed()
        rule.onNodeWithText("IP: 10.8.0.2/24").assertIsDisplayed()
        rule.onNodeWithText("时延: ").assertIsDisplayed()
    }

    @Test
    fun peerCardCopiesTheIpOfTheEntityItShowsNow() {
        // The entity is Compose state, so replacing it recomposes the panel, and a long press then
        // copies the IP of the new entity, not of the first one.
        var entity by mutableStateOf(DetailEntity(name = "no-address"))
        rule.setContent { DetailPanel(entity) }
        rule.onNodeWithText("no-address").performTouchInput { longClick() }
        rule.waitForIdle()
        // An entity without an IP gives the nothing-to-copy toast, not a copy.
        assertEquals("无可复制数据", ShadowToast.getTextOfLatestToast())
        entity = DetailEntity(name = "desk-pc", ip = "10.8.0.4/24")
        rule.onNodeWithText("desk-pc").performTouchInput { longClick() }
        rule.waitForIdle()
        assertEquals("已复制: 10.8.0.4/24", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun textFieldShowsItsPlaceholderOnlyWhileEmpty() {
        rule.setContent {
            var text by remember { mutableStateOf("") }
            CustomTextField(value = text, onValueChange = { text = it })
        }
        rule.onNodeWithText("请输入").assertIsDisplayed()
        rule.onNode(hasSetTextAction()).performTextInput("demo")
        rule.onNodeWithText("请输入").assertDoesNotExist()
        rule.onNodeWithText("demo").assertIsDisplayed()
    }

    @Test
    fun forcedUpdateDialogHasNoLaterButton() {
        var confirmed = false
        // With forceUpdate true the dialog offers only the confirm button.
        rule.setContent { UpdateDialog("1.1.0", "notes", onDismiss = {}, onConfirm = { confirmed = true }, forceUpdate = true) }
        rule.onNodeWithText("发现新版本：1.1.0").assertIsDisplayed()
        rule.onNodeWithText("稍后再说").assertDoesNotExist()
        rule.onNodeWithText("立即更新").performClick()
        assertEquals(true, confirmed)
    }

    @Test
    fun consoleShowsTheLinkDurationInDaysHoursMinutesAndSeconds() {
        // 90,061,000 ms is 86,400,000 (1 day) + 3,600,000 (1 hour) + 60,000 (1 minute) + 1,000 (1
        // second); substring matching leaves the seconds part, which keeps ticking, out of the
        // check.
        TestApi.linkTime = System.currentTimeMillis() - 90_061_000
        rule.setContent { ConsoleScreen(onToggle = {}) }
        rule.onNodeWithText("1 天 1 小时 1 分", substring = true).assertIsDisplayed()
    }
}
