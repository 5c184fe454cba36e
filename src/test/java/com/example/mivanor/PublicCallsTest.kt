/*
 * Drives the app's network calls through TestApi against StubServer under Robolectric and checks
 * what each returns and what it leaves behind in the session, the preferences and the engine. The
 * session tests log in first through login, and the connect test builds MivaNorService from stored
 * preferences alone. AppStateReset clears the session, callbacks, preferences and server data
 * after each test, so no test relies on another's order.
 */
package com.example.mivanor

import com.example.mivanor.helper.DeviceUtil
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.DataEntity
import com.example.mivanor.net.DataEntityListType
import com.example.mivanor.net.MemberEntity
import com.example.mivanor.net.TestApi
import com.example.mivanor.net.getPublicIp
import com.example.stubs.ShadowMivanor
import com.example.stubs.ShadowVpnServiceBuilder
import com.example.stubs.StubServer
import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mivanor.Config
import mivanor.Mivanor
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

/** The public calls against the stub backend and the rules the join rests on: peers, the engine. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    @get:Rule
    val reset = AppStateReset()

    private val ctx = RuntimeEnvironment.getApplication()
    private val office = DataEntity("3f6b2c1a-8d4e-4b7a-9c2e-5a1d7e9f0b11", "Demo Office")
    private val lab = DataEntity("8e2d4f60-1b3c-4a5d-b6e7-0c9f8a7b6d22", "Demo Lab")

    /**
     * Looking up the identifier must give exactly the office network; only then does this device
     * log in as a peer.
     */
    private fun login() = runBlocking {
        assertEquals(listOf(office.uuid), TestApi.getNetworkInfo(ctx, "demo-office").map { it.uuid })
        TestApi.loginPeer(ctx)
    }

    private fun own() = runBlocking { TestApi.getAllPeers() }.single { it.ip.startsWith("10.8.0.5/") }

    @Test
    fun sessionCallsWorkAgainstTheBackendAndCloseEndsTheSession() = runBlocking {
        login()
        assertTrue(TestApi.isLogin())
        // Read again at each call, so it counts the peer-list page requests logged up to that
        // moment.
        val pages = { StubServer.requestLog().count { it.endsWith("/peers") } }
        assertEquals("4", TestApi.getOnline())
        val before = pages()
        // With pages of two, the five peers take three requests (2, 2 and 1), hence before + 3
        // below, and the list still comes back whole with this device last.
        StubServer.setPageSize(2)
        assertEquals(listOf("build-server", "nas-box", "old-tablet", "desk-pc", DeviceUtil.getName()),
            withTimeout(30_000) { TestApi.getAllPeers() }.map { it.name })
        assertEquals(before + 3, pages())
        TestApi.updateName("kitchen-phone")
        assertEquals("kitchen-phone", own().name)
        assertEquals("kitchen-phone", DeviceUtil.getName())
        // The server marks the node offline behind the app's back; updateStatus must show it
        // online again.
        StubServer.setStatus(TestApi.nodeId, "offline")
        TestApi.updateStatus()
        assertEquals("online", own().status)
        // Closing ends the session and zeroes the link time, and a rename made afterwards leaves
        // the local name unchanged.
        TestApi.close()
        assertFalse(TestApi.isLogin())
        assertEquals(0L, TestApi.linkTime)
        TestApi.updateName("refused")
        assertEquals("kitchen-phone", DeviceUtil.getName())
    }

    @Test
    fun publicAddressLookupThatCannotBeReachedGivesAnEmptyAddress() = runBlocking {
        // With the lookup host unreachable, the callback still fires, with an empty string; the
        // timeout turns a callback that never comes into a failure.
        StubServer.setUnreachable("ip-lookup.example", true)
        val ip = CompletableDeferred<String>()
        getPublicIp { ip.complete(it) }
        assertEquals("", withTimeout(30_000) { ip.await() })
    }

    @Test
    fun getPeersAsksForTheOnlinePeersOnly() = runBlocking {
        login()
        // Four names, with old-tablet from the full list left out.
        assertEquals(listOf("build-server", "nas-box", "desk-pc", DeviceUtil.getName()), TestApi.getPeers().map { it.name })
    }

    @Test
    fun historyKeepsOneEntryPerNetworkNewestFirst() = runBlocking {
        // Lab, office, then lab again as a new object with the same uuid: the history keeps lab
        // once, at the front, and the stored identifier follows the last visit.
        TestApi.getNetByUuid(ctx, lab)
        Thread.sleep(5)
        TestApi.getNetByUuid(ctx, office)
        Thread.sleep(5)
        TestApi.getNetByUuid(ctx, DataEntity(lab.uuid, lab.name))
        val json = SharedPreferenceUtil.getInstance().get("hisNetWork", "")
        val history: List<DataEntity> = Gson().fromJson(json, DataEntityListType().type)
        assertEquals(listOf(lab.uuid, office.uuid), history.map { it.uuid })
        assertEquals("demo-lab", SharedPreferenceUtil.getInstance().get("identifier", ""))
    }

    @Test
    fun pingAndPeerStateFallBackWhenThePeerCannotAnswer() = runBlocking {
        val peer = MemberEntity(name = "nas-box", status = "online", p2p_id = "p2p-2be4d07c91a35f60e8d4")
        // Before the engine starts, a ping gives 0 for both the offline and the online peer, and
        // the state is Error whether the ping result is a number or a failure.
        assertEquals(0L, pingPeer(peer.copy(status = "offline")))
        assertEquals(0L, pingPeer(peer))
        assertEquals("Error", awaitPeerState(CompletableDeferred(5L), peer))
        val failed = CompletableDeferred<Long>().apply { completeExceptionally(Exception("no route")) }
        assertEquals("Error", awaitPeerState(failed, peer))
        Mivanor.start(Config().apply {
            privateKey = Mivanor.generatePrivateKey()
            tunFileDescriptor = 3
            peers = JSONArray().put(org.json.JSONObject().put("ID", peer.p2p_id)).toString()
        })
        // With the peer in the running engine's list, a ping gives a positive time and the state
        // matches peerState; a p2p id the engine does not know still gives Error.
        assertTrue(pingPeer(peer) > 0)
        assertEquals(Mivanor.peerState(peer.p2p_id), awaitPeerState(CompletableDeferred(pingPeer(peer)), peer))
        assertEquals("Error", awaitPeerState(CompletableDeferred(5L), peer.copy(p2p_id = "p2p-unknown")))
    }

    @Test
    fun connectBuildsTheTunnelAndGivesEachPeerTheRouteItServes() {
        // Null makes VPN consent count as already given, so connect builds the tunnel from the
        // stored address, online peers and routes without a dialog.
        ShadowVpnService.setPrepareResult(null)
        val prefs = SharedPreferenceUtil.getInstance()
        prefs.put("rtnPublicIp", "10.8.0.5/24")
        prefs.put("onlinePeers", listOf(
            MemberEntity("nas-box", "10.8.0.2/24", p2p_id = "p2p-a"), MemberEntity("desk-pc", "10.8.0.4/24", p2p_id = "p2p-b")))
        prefs.put("routeMembers", """[{"route_cidr":"192.168.60.0/24","member_ip":"10.8.0.2","p2p_id":"p2p-a"}]""")
        val service = Robolectric.buildService(MivaNorService::class.java).create().get()
        service.connect()
        assertEquals(listOf("10.8.0.5/24"), ShadowVpnServiceBuilder.addresses())
        assertTrue("192.168.60.0/24" in ShadowVpnServiceBuilder.routes())
        val peers = JSONArray(ShadowMivanor.startedConfig().peers)
        // Only the peer named by the route entry gets a Routes map keyed by the CIDR; the other
        // peer carries just its address with prefix.
        assertEquals(200, peers.getJSONObject(0).getJSONObject("Routes").getInt("192.168.60.0/24"))
        assertFalse(peers.getJSONObject(1).has("Routes"))
        assertEquals("10.8.0.4/24", peers.getJSONObject(1).getJSONArray("Addrs").getString(0))
        service.close()
    }
}
