/*
 * Drives a peer's session with a VPN service over HTTP and keeps the session in the fields of one
 * shared object. Control runs from getNetworkInfo to getNetByUuid to joinNetWork, which resolve a
 * network from an identifier or a stored uuid and join it. loginPeer then obtains peerId and
 * token, which the later calls (peer lists, p2p id upload, name, status, heartbeat, route members)
 * send as parameters and as the bearer header. Results are also written to SharedPreferenceUtil.
 * Calls made before joinNetWork or loginPeer send empty strings for the values those steps fill
 * in.
 */
package com.example.mivanor.net

import android.content.Context
import android.util.Log
import com.example.mivanor.Constant
import com.example.mivanor.helper.CommonCallbackHelper
import com.example.mivanor.helper.DeviceUtil
import com.example.mivanor.helper.SharedPreferenceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mivanor.Mivanor
import kotlinx.coroutines.runBlocking

object TestApi {
    private const val TAG = "ApiLog"
    /**
     * Time of the last successful loginPeer in epoch milliseconds; it is 0 until then and again
     * after close.
     */
    var linkTime = 0L
    /**
     * The network entry chosen by getNetworkInfo or passed to getNetByUuid; its uuid field is sent
     * as the "uuid" parameter, or an empty string is sent while this is null.
     */
    private var uuid: DataEntity? = null
    /**
     * Set only by a successful loginPeer and cleared by close; isLogin tests it, and the
     * authorized calls send it as the bearer token.
     */
    private var token = ""
    /**
     * Filled from the join_network response; getPeers and getAllPeers pass it alongside the %s
     * path template, and several request bodies carry it.
     */
    private var networkId = ""
    private var peerId = ""
    /**
     * Sent as publicIp in the join_network request; within this object only close assigns it, and
     * close empties it.
     */
    var publicIp = ""
    var nodeId = ""
    /**
     * The ip returned by join_network, which is also persisted under "rtnPublicIp".
     */
    var rtnPublicIp =""
    fun isLogin():Boolean {
        if (token.isNotEmpty()){
            return true
        }
        return false
    }
    /**
     * Resets every in-memory field to its initial value; values already written to
     * SharedPreferenceUtil stay in place.
     */
    fun close(){
        linkTime = 0L
        rtnPublicIp = ""
        token = ""
        networkId = ""
        peerId = ""
        publicIp = ""
        nodeId = ""
        uuid = null
    }

     /**
      * Starts the join chain from an identifier: it calls getPublicIp with publicIpListener,
      * resolves the identifier to a network entry, records that entry in history and continues
      * with getNetByUuid. It returns the updated history, newest first, or an empty list after
      * notifyApiFailForNetworkInfo when the response has no data.
      */
     suspend fun getNetworkInfo(ctx:Context, identifier: String): ArrayList<DataEntity>{
        getPublicIp(publicIpListener)
        var res: SimpleNetworkResEntity
        res = RequestApi.postData<SimpleNetworkResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/get_networks_by_identifier",
            mapOf("Content-Type" to "application/json"),
            mapOf("identifier" to identifier)
        )
        if(res.data == null){
            // runBlocking holds this thread until the failure notification finishes, so it has run
            // before the empty list is returned.
            runBlocking{  notifyApiFailForNetworkInfo() }
            return ArrayList()
        }
        uuid = res.data
        Log.e(TAG, "get_networks_by_identifier res: uuid: $uuid, res: $res")
        val hisNetWork = putHisNetWork(uuid!!)
        // getNetByUuid, including join_network, completes before the history is returned.
        getNetByUuid(ctx)
        return hisNetWork
    }

    /**
     * Merges the given entry into the history JSON stored under "hisNetWork" and writes the result
     * back. Unreadable JSON is logged and treated as an empty history. The entry's time is
     * overwritten with the current time, so the caller's object changes too.
     */
    private fun putHisNetWork(hisUuid: DataEntity):ArrayList<DataEntity> {
        var list  =ArrayList<DataEntity>()
        val hisJson = SharedPreferenceUtil.getInstance().getSharedPreferencesInstance().getString("hisNetWork", "") as String
        val listType = object : TypeToken<List<DataEntity>>() {}.type
        try {
            if (hisJson.isNotEmpty()) {
                val storedList: ArrayList<DataEntity> = Gson().fromJson(hisJson, listType)
                list.addAll(storedList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        hisUuid.time = System.currentTimeMillis()

        // Drop the stored entry matching the new one and any entry newer than it
        val iterator: MutableIterator<DataEntity> = list.iterator()
        while (iterator.hasNext()) {
            val entity: DataEntity = iterator.next()
            // A stored entry with the same uuid and name is removed; any other entry is compared
            // by time. For example, with stored [A at 100, B at 50] and B selected at 200, B is
            // removed and A stays because 100 is not above 200. After the add and the sort, the
            // list is [B at 200, A at 100].
            val current:DataEntity? = if(hisUuid.uuid == entity.uuid && hisUuid.name == entity.name) null else hisUuid
            if(current == null || entity.time > current.time) {
                iterator.remove()
            }
        }
        list.add(hisUuid)
        if(list.size>1) {
            list.sortByDescending  { it.time } // Sort in descending order
        }
        SharedPreferenceUtil.getInstance().put("hisNetWork", Gson().toJson(list))
        return list
    }

    /**
     * Without hisUuid it looks up the current uuid; with one, that entry replaces uuid and is
     * recorded in history first. The uuid is persisted before the response is checked, so it is
     * saved even when the lookup fails. On failure notifyApiFailForUuid runs and the join is
     * skipped; otherwise the network identifier and id are stored and joinNetWork follows.
     */
    suspend fun getNetByUuid(ctx:Context, hisUuid: DataEntity? = null) {
        var res: GetNetByUuidResEntity
        hisUuid?.let {
            uuid = hisUuid
            putHisNetWork(hisUuid!!)
        }
        res = RequestApi.postData<GetNetByUuidResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/get_networks_by_uuid",
            mapOf("Content-Type" to "application/json"),
            mapOf("uuid" to (uuid?.uuid ?: ""))
        )
        Log.e(TAG, "get_networks_by_uuid res: $res")
        SharedPreferenceUtil.getInstance().put("uuid", uuid)
         if(res.data == null){
             runBlocking { notifyApiFailForUuid() }
             return
         }
        SharedPreferenceUtil.getInstance().put("identifier", res.data!!.network.identifier)
        SharedPreferenceUtil.getInstance().put("id", res.data!!.network.id)
        joinNetWork(ctx)
    }

    /**
     * Loads or creates nodeId before building the request, because the request sends it. When the
     * response has data, networkId and rtnPublicIp are set and persisted; otherwise they keep
     * their previous values. SERVICE_START goes to every registered callback in both cases.
     */
    suspend fun joinNetWork(ctx:Context) {
        var res: JoinNetResEntity
        getNodeID()
        res = RequestApi.postData<JoinNetResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/join_network",
            mapOf("Content-Type" to "application/json"),
            mapOf("nodeId" to nodeId,
                "nodeName" to DeviceUtil.getName(),
                "nodeOs" to "Android",
                "nodeArch" to DeviceUtil.getKernelArchitecture(),
                "nodeVersion" to DeviceUtil.getAppVersion(ctx),
                "nodeMac" to DeviceUtil.getMacAddress(),
                "uuid" to (uuid?.uuid ?: ""),
                "publicIp" to publicIp)
        )

        res.data?.let {
            networkId = it.networkId
            rtnPublicIp = it.ip
            SharedPreferenceUtil.getInstance().put("networkId",networkId)
            SharedPreferenceUtil.getInstance().put("rtnPublicIp",rtnPublicIp)
        }

        Log.e(TAG, "join_network:  networkId: $networkId, res: $res")
        // map serves only to call each callback; the returned list is discarded.
        CommonCallbackHelper.mCommonCallbacks.map { it.onCommonCallback(Constant.SERVICE_START, null) }
    }

    /**
     * Sends the device details with the current nodeId, which is empty unless getNodeID or
     * resetNodeID has run. On success it stores peerId and token first, because the peer fetch
     * needs the new token and networkId. It then uploads the p2p id and records linkTime.
     * loginPeerNotify runs whether or not the login succeeded.
     */
    suspend fun loginPeer(ctx:Context) {
        var res: PeerLogin.PeerLoginResEntity
        val peerLoginRequest: PeerLogin.PeerLoginReqEntity = PeerLogin.PeerLoginReqEntity(
            name = DeviceUtil.getName(),
            arch = DeviceUtil.getKernelArchitecture(),
            os = "android",
            version = DeviceUtil.getAppVersion(ctx),
            nodeId = nodeId,
            macId =  DeviceUtil.getMacAddress(),
        )
        res = RequestApi.postData<PeerLogin.PeerLoginResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/login",
            mapOf("Content-Type" to "application/json"),
            peerLoginRequest.toMap()
        )

        if(res.data != null) {
            Log.e(TAG, "login:  peerId: $peerId, res: $res")
            peerId = res.data!!.peerId
            token = res.data!!.token
            SharedPreferenceUtil.getInstance().put("peerId",peerId)
            SharedPreferenceUtil.getInstance().put("token",token)
            val peers = getPeers()
            val onLinePeers =SharedPreferenceUtil.getInstance().getSharedPreferencesInstance().getString("onlinePeers","") as String
            // The stored value is rewritten only when its text differs from the JSON of the fresh
            // list.
            if(onLinePeers != Gson().toJson(peers)){
                Log.e(TAG,"onlinePeers  SharedPreferenceUtil: " + SharedPreferenceUtil.getInstance().getSharedPreferencesInstance().getString("onlinePeers","") as String)

                Log.e(TAG,"onlinePeers  getPeers:             " + Gson().toJson(peers))
                SharedPreferenceUtil.getInstance().put("onlinePeers",peers)
            }
            Log.e(TAG, "getPeers: "+ Gson().toJson(peers))
            uploadId()
            linkTime = System.currentTimeMillis()
        }
        runBlocking { loginPeerNotify() }
    }

    /**
     * Fetches a single page of online peers with offset 0 and limit 254, so peers beyond that page
     * are not returned. A response without data gives an empty list.
     */
    suspend fun getPeers():List<MemberEntity> {
        var res: GetNetworkPeersResEntity
        val memberList:ArrayList<MemberEntity> = arrayListOf()
        val params = GetNetworkPeersReqEntity(status = "online", limit = 254.toString(), offset = 0.toString())
        res = RequestApi.getData<GetNetworkPeersResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/network/%s/peers",
            networkId,
            params.toMap(),
            token
        )
        if(res.data != null)
            memberList.addAll(res.data!!.members)
        return memberList
    }

    /**
     * Pages through all peers with default filters except the offset. Paging stops when a response
     * lacks data or when the server's offset plus this page's size reaches total. Example: total
     * 250 with pages of 100, 100 and 50 requests offsets 0, 100 and 200, then stops because 200 +
     * 50 is not below 250.
     */
    suspend fun getAllPeers():List<MemberEntity> {
        var res: GetNetworkPeersResEntity
        val memberList:ArrayList<MemberEntity> = arrayListOf()
        var i = 0
        while (true) {
            // Each page starts after the members already fetched.
            val params = GetNetworkPeersReqEntity(offset = i.toString())
            res = RequestApi.getData<GetNetworkPeersResEntity>(
                "https://api.vpnservice.example/api/v1/vpn/network/%s/peers",
                networkId,
                params.toMap(),
                token
            )
            if(res.data == null) {
                break
            }
            memberList.addAll(res.data!!.members)
            val hasMore = res.data!!.offset.toInt() + res.data!!.members.size < res.data!!.total.toInt()
            i += res.data!!.members.size
            if (hasMore) {
                continue
            }
            break
        }
        return memberList
    }
    /**
     * Counts only the page returned by getPeers and returns the count as text.
     */
    suspend fun getOnline():String{
        return getPeers().size.toString()
    }

    /**
     * Reports Mivanor.localID() for this peer in this network. It needs peerId, networkId and
     * token from the join and login steps, and it only logs the response message.
     */
    suspend fun uploadId() {
        var res:UpdateP2PId.UpdateP2PIdResEntity
        Log.e(TAG,"Mivanor.localID(): "+Mivanor.localID())
        val uploadP2PidRequest:UpdateP2PId.UpdateP2PIdReqEntity
            = UpdateP2PId.UpdateP2PIdReqEntity(peer_id = peerId,
            network_id = networkId, p2p_id = Mivanor.localID())
        res = RequestApi.postData<UpdateP2PId.UpdateP2PIdResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/update_p2pid",
            mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $token"),
            uploadP2PidRequest.toMap()
        )
        Log.e(TAG,"update_p2pid: code: "+res.message)
    }

    /**
     * The local name changes through DeviceUtil.setName only when the server answers with code 0.
     */
    suspend fun updateName(name:String) {
        val updateNameRequest: UpdateName.UpdateNameReqEntity = UpdateName.UpdateNameReqEntity(nodeId, name)
        val res: UpdateName.UpdateNameResEntity = RequestApi.postData<UpdateName.UpdateNameResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/update_name",
            mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $token"),
            updateNameRequest.toMap()
        )
        if(res.code == 0) {
            DeviceUtil.setName(name)
        }
        Log.e(TAG,"update_name: code: "+res.message)
    }
    /**
     * Marks this node online for the current uuid; the response is only logged.
     */
    suspend fun updateStatus(){
        var res: UpdateStatus.UpdateStatusReqEntity
        val updateStatusRequest: UpdateStatus.UpdateStatusReqEntity
                = UpdateStatus.UpdateStatusReqEntity(nodeId,uuid?.uuid ?:"","online")
        res = RequestApi.postData<UpdateStatus.UpdateStatusReqEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/update_status",
            mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $token"),
            updateStatusRequest.toMap()
        )
        Log.e(TAG,"update_status: code: "+res)
    }

    /**
     * Returns the route members from the response, or an empty list when the data or its
     * routeMembers field is null.
     */
    suspend fun getOnlineRouteMembers():List<OnlineRouteMembers.NodeOnlineMembers>{
        var res: OnlineRouteMembers.OnlineRouteMembersResEntity
        val getOnlineRouteMembersRequest: OnlineRouteMembers.OnlineRouteMembersEntity
                = OnlineRouteMembers.OnlineRouteMembersEntity(peerId,networkId)
        res = RequestApi.postData<OnlineRouteMembers.OnlineRouteMembersResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/get_online_route_Members",
            mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $token"),
            getOnlineRouteMembersRequest.toMap()
        )

        if (res.data != null && res.data!!.routeMembers != null) {
            return res.data!!.routeMembers!!
        }
        return emptyList()
    }

    /**
     * Sends peerId and networkId with the bearer token; the response is only logged.
     */
    suspend fun sendHeartbeat() {
        val heartbeat: Heartbeat.HeartbeatReqEntity = Heartbeat.HeartbeatReqEntity(peerId, networkId)
        val res: Heartbeat.HeartbeatResEntity = RequestApi.postData<Heartbeat.HeartbeatResEntity>(
            "https://api.vpnservice.example/api/v1/vpn/peer/heartbeat",
            mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $token"),
            heartbeat.toMap()
        )
        Log.e(TAG,"update_status: code: "+res)
    }

    /**
     * Keeps nodeId stable across runs by reusing the value stored under "nodeId". A random UUID is
     * generated and persisted only when no value is stored.
     */
    private fun getNodeID() {
        nodeId = SharedPreferenceUtil.getInstance().getSharedPreferencesInstance().getString("nodeId","") as String
        if (nodeId.isEmpty()) {
            val randomUUID = java.util.UUID.randomUUID()
            nodeId = randomUUID.toString()
            SharedPreferenceUtil.getInstance().put("nodeId",nodeId)
        }
        Log.e(TAG, "initNodeID, nodeId: $nodeId}" )
    }

    /**
     * Replaces nodeId with a new random UUID every time and persists it, so later join and login
     * requests identify as a new node.
     */
    fun resetNodeID() {
        nodeId = java.util.UUID.randomUUID().toString()
        SharedPreferenceUtil.getInstance().put("nodeId",nodeId)
        Log.e(TAG, "resetNodeID, nodeId: $nodeId, random id: ${java.util.UUID.randomUUID()}" )
    }

    /**
     * Posts to a different host from the other calls; before login the header carries an empty
     * token.
     */
    suspend fun checkVersion(ctx:Context):CheckVersionResEntity {
        return RequestApi.postData<CheckVersionResEntity>(
            "https://ipify.vpnservice.example/checkVersion",
            mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $token"),
            CheckVersionReqEntity(os="android", version = DeviceUtil.getAppVersion(ctx)).toMap()
        )
    }

    /**
     * Asks the version host for the Android version and passes token to getData.
     */
    suspend fun getVersion():GetVersionResEntity {
        val params = GetVersionReqEntity(os="android")
        return RequestApi.getData<GetVersionResEntity>(
            "https://ipify.vpnservice.example/getVersion",
            params.toMap(),
            token
        )
    }
}
