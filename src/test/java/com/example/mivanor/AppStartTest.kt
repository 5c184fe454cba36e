/*
 * Robolectric UI tests that launch MainActivity and check what the first screen shows and asks
 * for, the battery sheet's button and its absence once the app is exempt, tab and top-bar
 * navigation, the service log overlay, and saving logcat to a public folder. The state reset is
 * ordered as the outer rule, so it wraps the compose rule that starts and closes the activity.
 */
package com.example.mivanor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings as AndroidSettings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.mivanor.helper.LogHelper
import com.example.mivanor.helper.SharedPreferenceUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The start, the battery sheet, navigation, the service log, saving logcat. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 makes this the outer rule: its setup runs before the activity launches and its
     * teardown after the activity closes.
     */
    @get:Rule(order = 0)
    val reset = AppStateReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The form is found as the only node with a set-text action; the tabs and icons are found by
     * content description.
     */
    @Test
    fun startShowsTopBarJoinFormAndTabsAndAsksForPermissionAndConsent() {
        rule.onNode(hasSetTextAction()).assertIsDisplayed()
        rule.onNodeWithText("开始链接").assertIsDisplayed()
        rule.onNodeWithText("组网管理").assertIsDisplayed()
        rule.onNodeWithContentDescription("链接").assertIsDisplayed()
        rule.onNodeWithContentDescription("设置").assertIsDisplayed()
        rule.onNodeWithContentDescription("输出日志").assertIsDisplayed()
        SharedPreferenceUtil.getInstance()
        // generateSequence stops at the first null, so this drains every activity started for a
        // result, in order. The first has no action; the second is the runtime permission request.
        val asked = generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }.map { it.intent }.toList()
        assertEquals(listOf(null, "android.content.pm.action.REQUEST_PERMISSIONS"), asked.map { it.action })
    }

    @Test
    fun batterySheetOpensTheBatterySettingsAndIsNotShownWhenExempt() {
        // A fresh start is not exempt from battery optimisation, so the sheet is showing and its
        // button can be clicked directly.
        rule.onNodeWithText("去设置").performClick()
        assertEquals(AndroidSettings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("电池优化").assertDoesNotExist()
        val power = rule.activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(rule.activity.packageName, true)
        // The exemption is set on the shadow power manager, then the activity is recreated so the
        // start runs again; this time only the form should appear.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("开始链接").assertIsDisplayed()
        rule.onNodeWithText("电池优化").assertDoesNotExist()
    }

    @Test
    fun tabsAndTopBarNavigate() {
        rule.onNodeWithContentDescription("组网管理").performClick()
        rule.waitForIdle()
        // Route and tab index are checked as one pair: the Manage tab means "manage" and index 1.
        assertEquals("manage" to 1, rule.activity.selectedRoute to rule.activity.selectedTabIndex)
        rule.onNodeWithText("开始链接").assertDoesNotExist()
        rule.onNodeWithContentDescription("设置").performClick()
        // Settings shows the version name, the same 1.0.3 that HelpersTest reads through
        // DeviceUtil.getAppVersionName.
        rule.onNodeWithText("当前版本:1.0.3").assertIsDisplayed()
        // pageToLink is run on the UI thread and must reset both the route and the tab index to
        // Link's.
        rule.runOnUiThread { rule.activity.pageToLink() }
        rule.onNodeWithText("开始链接").assertIsDisplayed()
        assertEquals("link" to 0, rule.activity.selectedRoute to rule.activity.selectedTabIndex)
    }

    @Test
    fun serviceLogOverlayShowsTheServiceLinesAndCloses() {
        // Creating the service makes it log its onCreate line. The substring match allows text
        // around that line, and onFirst allows more than one match.
        Robolectric.buildService(MivaNorService::class.java).create()
        rule.onNodeWithContentDescription("输出日志").performClick()
        rule.onAllNodesWithText("vpnService onCreate()", substring = true).onFirst().assertIsDisplayed()
        rule.onNodeWithText("关闭").performClick()
        // After closing, no "Log:" text may remain.
        rule.onNodeWithText("Log:").assertDoesNotExist()
    }

    @Test
    fun saveLogcatWritesTheDeviceLogAndOffersToOpenIt() {
        // A device creates the library's provider (which initialises it) at process start; Robolectric only on demand.
        rule.activity.contentResolver.acquireContentProviderClient("com.example.mivanor.utilcode.fileprovider")!!.close()
        // and Robolectric keeps public folders outside its external storage folder, unlike a device.
        val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        ShadowEnvironment.setExternalStorageDirectory(documents.parentFile!!.toPath())
        // runBlocking is needed because saveLogcatToFile suspends.
        val file = runBlocking { LogHelper.saveLogcatToFile() }
        val dir = File(documents, "LogcatLogs")
        // The file is written into a LogcatLogs folder under the public Documents folder.
        assertEquals(dir, file.parentFile)
        // The file holds what the logcat command printed, and the command ran with -d, which dumps
        // and exits, and -t, which limits the line count.
        assertTrue(file.readText().contains("logcat stand-in invoked with: -d -t"))
        // Saving then offers the file through a chooser started from the application.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity.application).nextStartedActivity.action)
        // From API 24 a file URI in a view intent throws, so the log opens through the provider there too.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 and restored in finally, so later tests in the same process see
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            assertEquals("content", LogHelper.getFileUri(rule.activity, file).scheme)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
