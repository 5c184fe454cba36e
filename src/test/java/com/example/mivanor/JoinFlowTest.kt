/*
 * Robolectric flow tests that join networks from the Link screen against StubServer and follow
 * each join through the API calls, the VPN addresses and routes, the console, the recent list, the
 * Manage cards, route-change restarts and the periodic loops until disconnect. ShadowMivanor and
 * ShadowVpnServiceBuilder record what the engine and the VPN builder received. The join helper
 * types an identifier, taps the button and waits in settled. settled needs three things at once:
 * the Settings route, a started config and a non-empty peer list.
 */
package com.example.mivanor

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.mivanor.helper.CommonCallbackHelper
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.TestApi
import com.example.stubs.ShadowMivanor
import com.example.stubs.ShadowVpnServiceBuilder
import com.example.stubs.StubServer
import kotlinx.coroutines.runBlocking
import mivanor.Mivanor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** Joining from the Link screen against the stub backend, up to disconnect. */
@RunWith(RobolectricTestRunner::class)
class JoinFlowTest {
    /**
     * This is set in init, before the rules launch the activity; a null prepare result means
     * consent is already given, so no system dialog is started.
     */
    init {
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Order 0 makes the state reset wrap the compose rule, so it runs before the activity starts.
     */
    @get:Rule(order = 0)
    val reset = AppStateReset()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The first six API calls of a join by identifier, in order; the peers call uses the network
     * id 17 that the stub hands out.
     */
    private val office = listOf(
        "POST /api/v1/vpn/peer/get_networks_by_identifier", "POST /api/v1/vpn/peer/get_networks_by_uuid",
        "POST /api/v1/vpn/peer/join_network", "POST /api/v1/vpn/peer/login",
        "GET /api/v1/vpn/network/17/peers", "POST /api/v1/vpn/peer/update_p2pid"
    )

    /**
     * Joins through the form; api_success ends the join on the Settings route, and the join has
     * settled once the peer loop, after its first restart, handed over the peers.
     */
    private fun join(identifier: String) {
        // The form has one text field, found by its set-text action.
        rule.onNode(hasSetTextAction()).performTextInput(identifier)
        rule.onNodeWithText("开始链接").performClick()
        settled()
    }

    /**
     * The three conditions become true at different moments, so all of them are polled together
     * until they hold at once.
     */
    private fun settled() = rule.settleUntil {
        rule.activity.selectedRoute == Settings.route && ShadowMivanor.startedConfig() != null &&
            rule.activity.viewModel.list.value.isNotEmpty()
    }

    private fun openConsole() {
        // After a join, the Link tab shows the console instead of the form.
        rule.onNodeWithContentDescription("链接").performClick()
        rule.waitForIdle()
    }

    @Test
    fun joinEndsOnConsoleWithTheAssignedAddress() {
        join("demo-office")
        // Only the first six calls are compared, because the loops keep adding calls after the
        // join.
        assertEquals(office, apiCalls().take(6))
        assertTrue(TestApi.isLogin())
        assertEquals("10.8.0.5", ShadowMivanor.startedConfig().localAddr.substringBefore("/"))
        assertTrue(ShadowVpnServiceBuilder.addresses().contains("10.8.0.5/24"))
        // Both routes of the network must reach the VPN builder.
        assertTrue(ShadowVpnServiceBuilder.routes().containsAll(listOf("192.168.60.0/24", "172.20.0.0/16")))
        openConsole()
        rule.onNodeWithText("10.8.0.5/24").assertIsDisplayed()
        rule.onNodeWithText("断开连接").assertIsDisplayed()
        rule.settleUntil { rule.onAllNodesWithText("4").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("秒", substring = true).assertIsDisplayed()
    }

    @Test
    fun unknownIdentifierToastsAndKeepsTheForm() {
        rule.onNode(hasSetTextAction()).performTextInput("no-such-net")
        rule.onNodeWithText("开始链接").performClick()
        // The failure toast is awaited; the flow stops after the identifier lookup, the only API
        // call logged.
        rule.settleUntil { ShadowToast.getTextOfLatestToast() == "连接失败" }
        // Loading is cleared on failure, so the join button is shown again.
        assertFalse(rule.activity.viewModel.isLoading())
        rule.onNodeWithText("开始链接").assertIsDisplayed()
        assertEquals(listOf("POST /api/v1/vpn/peer/get_networks_by_identifier"), apiCalls())
    }

    @Test
    fun withoutConsentTheJoinWaitsForTheSystemDialogAlsoAfterTheScreenWasRecreated() {
        // A non-null prepare intent means consent is missing; the activity is recreated before
        // joining to check that the pending join survives a new activity.
        ShadowVpnService.setPrepareResult(android.content.Intent())
        rule.activityRule.scenario.recreate()
        rule.onNode(hasSetTextAction()).performTextInput("demo-lab")
        rule.onNodeWithText("开始链接").performClick()
        // Three calls means the flow stopped before login to wait for consent.
        rule.settleUntil { apiCalls().size == 3 }
        assertFalse(TestApi.isLogin())
        val consent = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // The prepare result is cleared before RESULT_OK is delivered, so the resumed join finds
        // consent granted.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(rule.activity).receiveResult(consent, Activity.RESULT_OK, null)
        settled()
        assertEquals("10.9.0.2", ShadowMivanor.startedConfig().localAddr.substringBefore("/"))
    }

    @Test
    fun recentNetworksListNewestFirstAndATapRejoins() {
        join("demo-office")
        openConsole()
        // Disconnecting between the two joins leaves both networks in the saved history.
        rule.onNodeWithText("断开连接").performClick()
        join("demo-lab")
        openConsole()
        rule.onNodeWithText("断开连接").performClick()
        rule.waitForIdle()
        // Exactly two saved entries have names containing "Demo".
        assertEquals(2, rule.onAllNodesWithText("Demo", substring = true).fetchSemanticsNodes().size)
        // Demo Lab, joined last, is drawn above Demo Office.
        assertTrue(rule.onNodeWithText("Demo Lab").fetchSemanticsNode().boundsInRoot.top <
            rule.onNodeWithText("Demo Office").fetchSemanticsNode().boundsInRoot.top)
        // Tapping a saved entry rejoins by uuid, and the stored identifier becomes that network's,
        // demo-office.
        rule.onNodeWithText("Demo Office").performClick()
        settled()
        assertEquals("demo-office", SharedPreferenceUtil.getInstance().get("identifier", ""))
        assertEquals("POST /api/v1/vpn/peer/get_networks_by_uuid", apiCalls().last { "get_networks_by" in it })
    }

    @Test
    fun manageListsOnePeerCardEachAndLongPressCopiesTheIp() {
        join("demo-office")
        rule.onNodeWithContentDescription("组网管理").performClick()
        // The card data is read from the same list that ManageScreen draws.
        val nas = rule.activity.viewModel.list.value.first { it.name == "nas-box" }
        // mode is the engine's peerState for that peer's p2p id.
        assertEquals(Mivanor.peerState("p2p-2be4d07c91a35f60e8d4"), nas.mode)
        // delay is a number followed by ms, e.g. "42ms".
        assertTrue(nas.delay.matches(Regex("\\d+ms")))
        // The card shows the IP with its prefix after "IP:".
        rule.onNodeWithText("IP:10.8.0.2/24").assertIsDisplayed()
        // A long press on the peer's name copies its IP, with the prefix, to the clipboard and
        // shows a toast.
        rule.onNodeWithText("nas-box").performTouchInput { longClick() }
        rule.waitForIdle()
        assertEquals("已复制: 10.8.0.2/24", ShadowToast.getTextOfLatestToast())
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("10.8.0.2/24", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aChangedRouteSetRestartsTheServiceOnceAndAnUnchangedOneDoesNot() {
        join("demo-office")
        val events = mutableListOf<String>()
        // Every callback message is recorded in arrival order.
        CommonCallbackHelper().addCommonCallback(object : CommonCallbackHelper.CommonCallback {
            override fun <T> onCommonCallback(msg: String, data: T?) { events.add(msg) }
        })
        // saveList gets the same inputs the peer loop would, fetched fresh from the stub each
        // time.
        val save = { runBlocking { rule.activity.viewModel.saveList(TestApi.getPeers(), TestApi.getOnlineRouteMembers()) } }
        // With the routes the same as at join, no callback may arrive within two seconds of
        // main-looper time.
        save()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(emptyList<String>(), events)
        // The stub now gives node seed-node-0004 an extra route, so the next save sees a changed
        // route set.
        StubServer.setRoutes("seed-node-0004", "192.168.70.0/24")
        save()
        rule.settleUntil { "service_only_start" in events }
        // A change causes exactly one restart, in this order: go_config, service_close,
        // service_only_start.
        assertEquals(listOf("go_config", "service_close", "service_only_start"), events)
        // After the restart, the new route reaches the VPN builder.
        rule.settleUntil { "192.168.70.0/24" in ShadowVpnServiceBuilder.routes() }
    }

    @Test
    fun heartbeatAndPeerLoopRunOnTheirPeriodsAndStopOnDisconnect() {
        join("demo-office")
        // Requests are counted by path suffix in the stub's request log.
        val count = { suffix: String -> StubServer.requestLog().count { it.endsWith(suffix) } }
        val beats = count("/heartbeat")
        val peers = count("/peers")
        // Both loops go on while the API can't be reached (a dropped GET is sent twice).
        StubServer.setUnreachable("api.vpnservice.example", true)
        // With the API unreachable, the test waits, with a limit of 40 passed to settleUntil, for
        // at least one more heartbeat and at least two more peer requests.
        rule.settleUntil(40) { count("/heartbeat") > beats && count("/peers") > peers + 1 }
        StubServer.setUnreachable("api.vpnservice.example", false)
        val missed = count("/heartbeat")
        // Once the API is reachable again, the heartbeat must keep going.
        rule.settleUntil(30) { count("/heartbeat") > missed }
        openConsole()
        rule.onNodeWithText("断开连接").performClick()
        rule.waitForIdle()
        // Disconnect clears the engine's started config and the login, and brings the form back.
        assertNull(ShadowMivanor.startedConfig())
        assertFalse(TestApi.isLogin())
        rule.onNodeWithText("开始链接").assertIsDisplayed()
        val stopped = StubServer.requestLog().size
        // Waits 21 seconds of real time, then requires that no request was logged after
        // disconnect.
        Thread.sleep(21_000)
        assertEquals(emptyList<String>(), StubServer.requestLog().drop(stopped))
    }
}
