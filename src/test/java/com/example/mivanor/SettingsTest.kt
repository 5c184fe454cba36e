package com.example.mivanor

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.TestApi
import com.example.stubs.ShadowDownloadManagerStandIn
import com.example.stubs.StubServer
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Settings: the version, the update check with its dialog, download and install, reset device id. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val reset = AppStateReset()

    // Effects resume on the main thread, as in the app, not on the test rule's unconfined dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /**
     * The version text must be on screen before the click, so a wrong installed version fails
     * here, not later.
     */
    private fun checkForUpdate() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("当前版本:1.0.3").assertIsDisplayed()
        rule.onNodeWithText("检查版本更新").performClick()
    }

    /**
     * The dialog counts as shown while any node carries its title; this is checked without failing
     * when there is none.
     */
    private fun dialogShown() = rule.onAllNodesWithText("发现新版本：1.1.0").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun newerVersionDownloadsAndInstallsWhenConfirmed() {
        // An earlier file with the download's name checks that update.apk ends up holding the new
        // package rather than the old text.
        val apk = File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        apk.writeText("earlier update")
        checkForUpdate()
        rule.settleUntil { dialogShown() }
        rule.onNodeWithText("立即更新").performClick()
        // Download broadcasts reach the main looper only after the fetch ends, so the install
        // intent is awaited only after that.
        ShadowDownloadManagerStandIn.awaitDownloads()
        val app = shadowOf(rule.activity.application)
        // Install goes out as ACTION_VIEW on the package through the FileProvider URI of the
        // downloaded file.
        rule.settleUntil { app.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = app.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.example.mivanor.provider/downloads/update.apk", install.dataString)
        assertTrue(apk.readText().startsWith("stand-in package 1.1.0"))
        assertTrue(!dialogShown())
    }

    @Test
    fun laterClosesTheDialog() {
        checkForUpdate()
        rule.settleUntil { dialogShown() }
        rule.onNodeWithText("稍后再说").performClick()
        rule.waitForIdle()
        assertTrue(!dialogShown())
        // Null here means no install intent was started after choosing later.
        assertEquals(null, shadowOf(rule.activity.application).peekNextStartedActivity()?.action?.takeIf { it == Intent.ACTION_VIEW })
    }

    @Test
    fun versionServiceThatCannotBeReachedLeavesTheScreenAsItWas() {
        // Waiting for the logged checkVersion request makes sure the check was really attempted
        // before asserting nothing changed.
        StubServer.setUnreachable("ipify.vpnservice.example", true)
        checkForUpdate()
        rule.settleUntil { "POST /checkVersion" in StubServer.requestLog() }
        rule.onNodeWithText("检查版本更新").assertIsDisplayed()
        assertTrue(!dialogShown())
    }

    @Test
    fun newestVersionInstalledGivesTheToast() {
        val pm = shadowOf(rule.activity.packageManager)
        // An installed version code at or above the server's offer makes the check end in the
        // up-to-date toast with no dialog.
        pm.getInternalMutablePackageInfo(rule.activity.packageName).longVersionCode = 20250612
        checkForUpdate()
        rule.settleUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本，无需更新" }
        assertTrue(!dialogShown())
    }

    @Test
    fun resetDeviceIdGivesTheNextJoinANewNodeId() {
        // A known old id lets the test see that the reset replaced it and that TestApi took the
        // same new value.
        SharedPreferenceUtil.getInstance().put("nodeId", "old-node")
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("重置设备号").performClick()
        val stored = SharedPreferenceUtil.getInstance().get("nodeId", "")
        assertNotEquals("old-node", stored)
        assertEquals(TestApi.nodeId, stored)
    }
}
