/*
 * Runs a VPN service that builds an Android tun interface from peer and route lists cached in
 * shared preferences, then hands the interface's file descriptor to the Mivanor library to carry
 * traffic. onCreate loads a private key from a JSON file under the app's data directory, or
 * creates one. Binding the service calls connect, which parses the cached lists with Gson, adds
 * addresses and routes to a VpnService.Builder, establishes the interface and starts Mivanor with
 * the key, listen addresses, peers and bootstrap list. close releases the descriptor and stops the
 * service, and lifecycle messages are timestamped into a replayed shared flow.
 */
package com.example.mivanor

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.MemberEntity
import com.example.mivanor.net.OnlineRouteMembers.NodeOnlineMembers
import com.example.mivanor.net.TestApi
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mivanor.Mivanor
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MivaNorService : VpnService() {
    /**
     * Set only by loadConfig, from config.json or as an empty object when the file is missing or
     * unparsable; saveConfig writes it back whole.
     */
    private lateinit var config: JSONObject
    /**
     * Assigned only in connect, so close must not run before connect has established the
     * interface, since reading an unassigned lateinit property throws.
     */
    private lateinit var vpnInterface: ParcelFileDescriptor
    private var pk: String? = null

    private val tag = "ApiLog"

    /**
     * Prefixes the message with the local time, for example "[09:15:02.041] vpnService close()",
     * and emits it from a coroutine so callers on the main thread never suspend.
     */
    private fun log(msg: String) {
        val time = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.getDefault())
            .format(java.util.Date())
        val log = "[$time] $msg"
        GlobalScope.launch {
            _logFlow.emit(log)
        }
    }

    private val binder = LocalBinder()
    /**
     * connect runs on every bind, before the binder is returned, so binding is what starts the
     * tunnel; an exception from connect propagates out of onBind.
     */
    override fun onBind(intent: Intent?): IBinder {
        connect()
        log("vpnService onBInd()")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        loadConfig()
        log("vpnService onCreate()")
        Log.e(tag, "start create vpn")
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it; the tunnel
     * only comes up again through a new bind.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(tag, "start command: ${intent},$flags,$startId")
        log("vpnService onStartCommand()")
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.e(tag, "onUnbind VpnService")

        log("vpnService onUnbind()")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.e(tag, "Destroy VpnService")
        log("vpnService onDestroy()")
        super.onDestroy()
    }

    /**
     * Closes the descriptor first, then resets the underlying networks to the default and stops
     * the service; stopForeground is posted to the main looper 500 ms later.
     */
    fun close() {
        log("vpnService close()")
        Log.e(tag, "VpnService。close()")
        vpnInterface.close()
        setUnderlyingNetworks(null);
        stopSelf()
        Handler(Looper.getMainLooper()).postDelayed({
            stopForeground(true)
        }, 500)
    }

    fun connect() {
        log("vpnService connect()")
        Log.e(tag, "开始连接")
        // Missing keys fall back to "", which the isNotEmpty checks below turn into empty lists
        // instead of a Gson parse of an empty string.
        val pref = SharedPreferenceUtil.getInstance().getSharedPreferencesInstance()
        val mStrMembers = pref.getString("routeMembers", "") as String
        val mStrPeers = pref.getString("onlinePeers", "") as String
        val rtnPublicIp = pref.getString("rtnPublicIp","") as String

        // Each cached peer's ip field is read later as "address/prefix", both for a route and for
        // the peer's address in loadPeers.
        var mPeers = arrayListOf<MemberEntity>()
        if (mStrPeers.isNotEmpty()) {
            val type = object : TypeToken<List<MemberEntity>>() {}.type
            mPeers.addAll(Gson().fromJson(mStrPeers, type))
        }

        var mMembers = arrayListOf<NodeOnlineMembers>()
        if (mStrMembers.isNotEmpty()) {
            val peerListType = object : TypeToken<List<NodeOnlineMembers>>() {}.type
            mMembers.addAll(Gson().fromJson(mStrMembers, peerListType))
        }

        val builder = Builder()
            .setSession("VPN-Demo")
            .setBlocking(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        builder.setMtu(1420)
        try {
            builder.addAddress(rtnPublicIp.split("/")[0], rtnPublicIp.split("/")[1].toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Each member's route_cidr becomes a route; a malformed entry is skipped on its own, so
        // the remaining routes are still added.
        for (it in mMembers) {
            try {
                builder.addRoute(it.route_cidr.split("/")[0], it.route_cidr.split("/")[1].toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        for (it in mPeers) {
            try {
                builder.addRoute(it.ip.split("/")[0], it.ip.split("/")[1].toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // establish() returns null when the app is not prepared as the VPN, so the service fails
        // here instead of passing a missing descriptor to Mivanor.
        vpnInterface = builder.establish()
            ?: throw IllegalStateException("无法初始化vpnInterface")

        // This local shadows the config field; it is Mivanor's config object, not the JSON loaded
        // from disk.
        var config = mivanor.Config()
        config.setPrivateKey(pk)

        // Comma-separated multiaddrs for QUIC and TCP on every IPv4 and IPv6 interface; port 0
        // lets the system pick free ports.
        config.setListenAddrs("/ip4/0.0.0.0/udp/0/quic-v1,/ip4/0.0.0.0/tcp/0,/ip6/::/udp/0/quic-v1,/ip6/::/tcp/0")
        // The tunnel reads and writes through this raw descriptor, so vpnInterface must stay open
        // while Mivanor runs; close() is what releases it.
        config.tunFileDescriptor = vpnInterface.fd.toLong()
        // Peers are sent as one JSON string that joins both cached lists by p2p_id.
        config.peers = loadPeers(mPeers, mMembers)
        config.bootstraps = loadBootStraps()
        config.relays = loadRelays()
        config.localAddr = rtnPublicIp.split("/")[0]
        config.providerServers = JSONArray().put("https://query.provider.example").toString()
        config.logLevel = JSONObject().toString()
        // This second assignment replaces the address taken from rtnPublicIp above, so only
        // TestApi.rtnPublicIp reaches Mivanor.start.
        config.localAddr = TestApi.rtnPublicIp
        Mivanor.start(config)
        val localId = Mivanor.localID()
        Log.e(tag, "local ID: $localId")
    }


    /**
     * A corrupt config.json yields an empty object, so the key check below generates a new key and
     * saveConfig overwrites the file.
     */
    private fun loadConfig() {
        val configFile = File(getConfigDir(), "config.json")
        config = if (configFile.exists()) {
            try {
                JSONObject(configFile.readText())
            } catch (e: Exception) {
                Log.e(tag, "Error reading config file: ${e.message}")
                JSONObject()
            }
        } else {
            JSONObject()
        }

        // optString returns "" for a missing key, so the check below covers both an absent key and
        // an empty value.
        pk = config.optString("private_key")
        if (pk.isNullOrEmpty()) {
            pk = Mivanor.generatePrivateKey()
            config.put("private_key", pk)
            saveConfig()
        }
        // The private key is left out of the log output
        val loggedConfig = JSONObject(config.toString()).apply { remove("private_key") }
        Log.e(tag, "Loaded config: $loggedConfig")
    }

    private fun loadPeers(
        mPeers: ArrayList<MemberEntity>,
        mMembers: ArrayList<NodeOnlineMembers>
    ): String {
        var jArr = JSONArray()
        for (p2p in mPeers) {
            var j = JSONObject()
            j.put("ID", p2p.p2p_id)
            j.put("Addrs", JSONArray().put(p2p.ip))
            var route = mMembers.find {
                p2p.p2p_id == it.p2p_id
            }
            j.put("Routes", route?.route_cidr?.let { JSONObject().put(it, 200) })
            Log.e(tag, "route = $j")
            jArr.put(j)
        }
        return jArr.toString()
    }

    /**
     * Returns a fixed list of bootstrap multiaddrs serialized as a JSON array string.
     */
    private fun loadBootStraps(): String {
        var bootstraps = JSONArray()
        bootstraps.put("/ip4/203.0.113.1/tcp/110/p2p/Qmd7QHZU8UjfYdwmjmq1SBh9pvER9AwHpfwQvnvNo3HBBo")
        bootstraps.put("/ip4/203.0.113.1/udp/110/quic-v1/p2p/Qmd7QHZU8UjfYdwmjmq1SBh9pvER9AwHpfwQvnvNo3HBBo")
        bootstraps.put("/ip4/203.0.113.1/tcp/995/p2p/QmYs4xNBby2fTs8RnzfXEk161KD4mftBfCiR8yXtgGPj4J")
        bootstraps.put("/ip4/203.0.113.1/udp/995/quic-v1/p2p/QmYs4xNBby2fTs8RnzfXEk161KD4mftBfCiR8yXtgGPj4J")
        bootstraps.put("/ip4/203.0.113.2/tcp/995/p2p/12D3KooWL84sAtq1QTYwb7gVbhSNX5ZUfVt4kgYKz8pdif1zpGUh")
        bootstraps.put("/ip4/203.0.113.2/udp/995/quic-v1/p2p/12D3KooWL84sAtq1QTYwb7gVbhSNX5ZUfVt4kgYKz8pdif1zpGUh")
        bootstraps.put("/ip4/203.0.113.3/udp/21/quic-v1/p2p/12D3KooWN31twBvdEcxz2jTv4tBfPe3mkNueBwDJFCN4xn7ZwFbi")
        bootstraps.put("/ip4/203.0.113.3/udp/443/quic-v1/p2p/12D3KooWN31twBvdEcxz2jTv4tBfPe3mkNueBwDJFCN4xn7ZwFbi")
        bootstraps.put("/ip4/203.0.113.3/udp/500/quic-v1/p2p/12D3KooWN31twBvdEcxz2jTv4tBfPe3mkNueBwDJFCN4xn7ZwFbi")
        bootstraps.put("/ip4/203.0.113.3/udp/995/quic-v1/p2p/12D3KooWN31twBvdEcxz2jTv4tBfPe3mkNueBwDJFCN4xn7ZwFbi")
        // libp2p default bootstrap peers
        bootstraps.put("/dnsaddr/bootstrap.libp2p.io/p2p/12D3KooWEZXjE41uU4EL2gpkAQeDXYok6wghN7wwNVPF5bwkaNfS")
        bootstraps.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmZa1sAxajnQjVM8WjWXoMbmPd7NsWhfKsPkErzpm9wGkp")
        bootstraps.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmNnooDu7bfjPFoTZYxMNLWUQJyrVwtbZg5gBMjTezGAJN")
        bootstraps.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmQCU2EcMqAqQPR2i9bChDtGNJchTbq5TbXJJ16u19uLTa")
        bootstraps.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmbLHAnMoJPWSCR5Zhtx6BHJX9KiKNN6tpvbUcqanj75Nb")
        bootstraps.put("/dnsaddr/bootstrap.libp2p.io/p2p/QmcZf59bWwK5XFi76CZX8cbJ4BhTzzA3gU1ZjYZcYW3dwt")
        bootstraps.put("/ip4/104.131.131.82/tcp/4001/p2p/QmaCpDMGvV2BGHeYERUEnRQAwe3N8SzbUtfsmvsqQLuvuJ")
        return bootstraps.toString()
    }


    /**
     * Always an empty JSON array, so Mivanor gets no relay addresses.
     */
    private fun loadRelays(): String {
        return JSONArray().toString()
    }

    /**
     * Failures are only logged, so a key generated in loadConfig still serves this run but is not
     * persisted, and the next onCreate generates a new one.
     */
    private fun saveConfig() {
        val configFile = File(getConfigDir(), "config.json")
        try {
            configFile.writeText(config.toString())
            Log.e(tag, "Config saved successfully")
        } catch (e: Exception) {
            Log.e(tag, "Error saving config file: ${e.message}")
        }
    }

    /**
     * Creates the config directory on first use so loadConfig and saveConfig both read and write
     * the same path.
     */
    private fun getConfigDir(): File {
        val dataDir = ContextCompat.getDataDir(this)
        val configDir = File(dataDir, "config")
        if (!configDir.exists()) {
            configDir.mkdirs()
        }
        return configDir
    }

    /**
     * Lets clients in the same process cast the returned IBinder and call getService to reach
     * close.
     */
    inner class LocalBinder : android.os.Binder() {
        fun getService(): MivaNorService {
            return this@MivaNorService
        }
    }

    companion object {
        // 日志流
        private val _logFlow = MutableSharedFlow<String>(replay = 100)
        /**
         * Read-only view of the flow; only log emits into it.
         */
        val logFlow: SharedFlow<String> = _logFlow
    }
}
