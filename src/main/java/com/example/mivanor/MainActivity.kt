/*
 * Hosts the Compose UI and drives the VPN service lifecycle from messages delivered through
 * CommonCallbackHelper. A start message asks the system for VPN consent with VpnService.prepare.
 * Once consent is given, the activity binds and starts MivaNorService and launches a heartbeat
 * coroutine. A peer loop polls TestApi, pings each peer and pushes DetailEntity rows into
 * MainViewModel, waiting 30 seconds between passes. Closing cancels both coroutines, closes and
 * unbinds the service, then stops it half a second later, while lines from MivaNorService.logFlow
 * are gathered into a list shown by an overlay.
 */
package com.example.mivanor

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.systemuicontroller.rememberSystemUiController

import com.example.mivanor.helper.CommonCallbackHelper
import com.example.mivanor.helper.DeviceUtil
import com.example.mivanor.net.TestApi
import com.example.mivanor.ui.MainViewModel
import com.example.mivanor.ui.entity.DetailEntity
import com.example.mivanor.ui.theme.MivanorTheme
import com.example.mivanor.ui.widget.BatteryOptimizationBottomSheet
import com.example.mivanor.ui.widget.TransparentLogOverlay

import mivanor.Mivanor

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Registers itself in onCreate as a CommonCallback, and onCommonCallback then turns message
 * strings into VPN and navigation actions.
 */
class MainActivity : ComponentActivity(), CommonCallbackHelper.CommonCallback {
    lateinit var viewModel: MainViewModel
    /**
     * Handles the consent dialog started by prepareVpn: the VPN starts only when the user
     * accepted, and a refusal does nothing.
     */
    private val vpnContent = registerForActivityResult(VpnContent()) {
        Log.e(tag, "vpnContent")
        if (it) {
            startVpn()
        }
    }

    /**
     * Used only at startup in onCreate; its result goes to VpnResultCallback, so this path does
     * not call startVpn itself.
     */
    private val vpn = registerForActivityResult(VpnContent(), VpnResultCallback)

    /**
     * Handles consent requested by SERVICE_START: acceptance starts the VPN and logs the peer in
     * off the main thread, while refusal clears the loading state.
     */
    private val vpnContentApi = registerForActivityResult(VpnContent()) {
        Log.e(tag, "vpnContentApi")
        if (it) {
            startVpn()
            CoroutineScope(Dispatchers.IO).launch {
                loginVpnPeer(this@MainActivity)
            }
        } else {
            viewModel.setLoading(false)
        }
    }
    /**
     * Stays null until onServiceConnected runs; each call through it uses ?. and is skipped while
     * unbound.
     */
    private var vpnService: MivaNorService? = null
    /**
     * Guards unbindService in closeVpn, so a second closeVpn call skips the unbind.
     */
    private var isBound = false
    private val tag = "MainLog"
    private val callbackTag = "Callback"

    var selectedTabIndex by mutableIntStateOf(0)
        private set
    /**
     * The route that pageTo pops up to, so it must still hold the previous page when navigate
     * runs.
     */
    var selectedRoute by mutableStateOf(Link.route)
        private set
    var showLog by mutableStateOf(false)


    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            Log.e(tag, "onServiceConnected")
            // If the binder is not a LocalBinder, vpnService stays null even though isBound
            // becomes true.
            val binder = service as? MivaNorService.LocalBinder
            vpnService = binder?.getService()
            isBound = true
        }

        // Android calls this when the connection is lost, not on a normal unbindService, so
        // closeVpn resets both fields itself.
        override fun onServiceDisconnected(className: ComponentName?) {
            vpnService = null
            isBound = false
        }
    }
    private var heartbeatJob: Job? = null
    private fun startHeartbeat() {
        // Runs in GlobalScope, so it is not tied to the activity lifecycle and ends only through
        // stopHeartbeat.
        heartbeatJob = GlobalScope.launch {
            heartbeatLoop(this)
        }
    }

    private var peerLoopJob: Job? = null
    private fun startPeerLoop() {
        peerLoopJob = GlobalScope.launch {
            // Runs until stopPeerLoop cancels the job; the cancellation is seen at isActive or
            // inside delay.
            while (isActive) {
                Log.e(tag, "PeerLoop")
                try {
                    val memberList = TestApi.getPeers()
                    val onlineList = TestApi.getOnlineRouteMembers()
                    // The raw member and online lists are stored before any ping, so the view
                    // model has them even when the pings take long.
                    viewModel.saveList(memberList, onlineList)
                    val detailEntities = ArrayList<DetailEntity>()

                    for (item in memberList) {
                        // 每个对等体启动独立的 async 任务
                        val pingJob = async(Dispatchers.IO) {
                            pingPeer(item)
                        }
                        val statusJob = async(Dispatchers.IO) {
                            awaitPeerState(pingJob, item)
                        }

                        // 等待两个任务完成
                        val statusResult = statusJob.await()
                        val pingResult = pingJob.await()
                        // The ping result is turned into text with a unit, so 42 becomes "42ms".
                        detailEntities.add(
                            DetailEntity(
                                name = item.name,
                                ip = item.ip,
                                os = item.os,
                                status = item.status,
                                mode = statusResult,
                                delay = "${pingResult}ms",
                                ctime = item.update_at
                            )
                        )
                    }
                    // Replaces the list with one entry per member, in the same order as
                    // memberList.
                    viewModel.setList(detailEntities)
                } catch (e: IOException) {
                    // Offline or the API unreachable: this pass is skipped and the next one runs
                    // after the wait below.
                    e.printStackTrace()
                }
                // The pause counts from the end of a pass; only IOException is caught, so a
                // cancellation here ends the loop.
                delay(30 * 1000L) // 30秒间隔
            }
        }
    }


    private fun stopPeerLoop() {
        Log.e(tag, "stopPeerLoop()")
        peerLoopJob?.cancel()
        peerLoopJob = null
    }

    private fun stopHeartbeat() {
        Log.e(tag, "stopHeartbeat()")
        heartbeatJob?.cancel()
        heartbeatJob = null
    }


    /**
     * Passes the intent from VpnService.prepare through unchanged; the result is true only for
     * RESULT_OK, so cancel or back gives false.
     */
    class VpnContent : ActivityResultContract<Intent, Boolean>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }

    /**
     * The result launchers, including the one made in requestPermission, are registered here
     * because registerForActivityResult must run before the activity is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonCallbackHelper().addCommonCallback(this)
        requestPermission()
        enableEdgeToEdge()
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        setContent {
            AppScreen()
        }

        // A null intent means consent was already given, so the startup dialog appears only on
        // first use or after it was revoked.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            vpn.launch(vpnIntent)
        }
    }

    @Composable
    fun AppScreen() {
        // 控制 BottomSheet 显示/隐藏
        var showBottomSheet by remember { mutableStateOf(false) }
        var showStartupHint by remember { mutableStateOf(true) }
        val logLines = remember { mutableStateListOf<String>("Log:") }
        // Runs once while AppScreen stays composed; collect never returns, so the battery check
        // has to come before it.
        LaunchedEffect(Unit) {
            val isIgnored = DeviceUtil.isBatteryOptimizationIgnored(this@MainActivity)
            if (!isIgnored) {
                showBottomSheet = true
            }
            MivaNorService.logFlow.collect { newLine ->
                logLines.add(newLine)
            }
        }

        MivanorTheme(
            darkTheme = true
        ) {
            // Assigned during composition; pageToSetting and pageToLink throw
            // UninitializedPropertyAccessException if called before the first composition.
            navController = rememberNavController()
            val backEntry = navController.currentBackStackEntryAsState()
            val currentRoute = backEntry.value?.destination?.route
            val systemUiController = rememberSystemUiController()
            // False gives light status and navigation bar icons over the dark theme.
            val useDarkIcons = false
            SideEffect {
                systemUiController.systemBarsDarkContentEnabled = useDarkIcons
            }
            Scaffold(
                modifier = Modifier.navigationBarsPadding(),
                topBar = {
                    AppTopBar(currentRoute, this)
                },
                bottomBar = {
                    TabRowContent(this)()
                },
                content = {
                    AppScreenContent(this)(it)
                }
            )
        }


        // 显示 BottomSheet
        if (showBottomSheet) {
            // Shown only when the battery optimization check in the LaunchedEffect said the app is
            // not exempt.
            BatteryOptimizationBottomSheet(
                onDismiss = { showBottomSheet = false }
            )
        }
        if (showLog) {
            // The list begins with the "Log:" header line and keeps every collected line.
            TransparentLogOverlay(
                logLines = logLines,
                onDismiss = { showLog = false }
            )
        }
    }

    lateinit var navController: NavHostController

    // 封装切换逻辑
    fun pageTo(index: Int, navController: NavHostController, dest: String) {
        selectedTabIndex = index
        // Example: on Link, pageToSetting keeps the tab index, navigates to Settings with popUpTo
        // from Link, then sets selectedRoute to Settings.
        navController.navigate(dest) {
            // 避免重复入栈
            launchSingleTop = true
            // 恢复之前的返回栈状态（可选）
            restoreState = true
            // 清除当前栈中除目标外的页面
            popUpTo(selectedRoute, PageToPopUpBuilder)
        }
        selectedRoute = dest
    }

    fun pageToSetting() {
        // Keeps the current tab index, so the bottom bar selection does not change.
        pageTo(selectedTabIndex, navController, Settings.route)
    }

    fun pageToLink() {
        pageTo(0, navController, Link.route)
    }

    private fun requestPermission() {
        val requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(), PermissionResultCallback
        )
        // The user's answer goes to PermissionResultCallback, and an existing grant only prints a
        // message.
        val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(
                this,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) { // 判断权限是否获得
            requestPermissionLauncher.launch(permission)
        } else {
            System.out.println("Permission $permission already granted, no need to request")
        }
    }

    private fun prepareVpn() {
        // A non-null intent means the system consent dialog must be shown before the VPN can
        // start.
        val intent =
            VpnService.prepare(this) // 权限通过后，获取VPN授权，系统弹窗用户同意VPN授权；这个弹窗不能被自定义，这是系统行为
        if (intent != null) {
            vpnContent.launch(intent)
        } else {
            System.out.println("prepareVPN")
            startVpn() // 用户已经授予过VPN权限，可以立即启动
        }
    }


    private fun startVpn() {
        Log.e(tag, "startVpn")
        // 启动心跳
        startHeartbeat()
        // Binding gives the local service reference, and startService keeps the service running
        // after unbinding until stopService.
        bindService(
            Intent(this, MivaNorService::class.java),
            serviceConnection,
            BIND_AUTO_CREATE
        )
        startService(Intent(this, MivaNorService::class.java))
    }

    fun isVpnPrepared(): Boolean {
        // True when no consent dialog is needed.
        return VpnService.prepare(this) == null
    }

    fun closeVpn() {
        Log.e(tag, "stopVpn。${isBound}")
        // Stops the coroutines first, so no heartbeat or peer pass runs against a closed service.
        stopHeartbeat()
        stopPeerLoop()
        // 关闭服务
        vpnService?.close()
        vpnService = null

        if (isBound) {
            try {
                // A failing unbind is only logged, and isBound is reset either way.
                unbindService(serviceConnection)
            } catch (e: Exception) {
                Log.e(tag, "unbindService 异常: ${e.message}")
            }
            isBound = false
        }
        // stopService is posted to run 500 ms after the unbind, and the Handler holds this
        // activity until then.
        Handler(Looper.getMainLooper()).postDelayed({
            stopService(Intent(this@MainActivity, MivaNorService::class.java))
        }, 500)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Every destroy closes the VPN, including a destroy caused by a configuration change.
        closeVpn()
        // 退出应用时停止心跳
        // A recreated activity (a rotation) registers itself again: this one hears no more callbacks.
        CommonCallbackHelper.mCommonCallbacks.remove(this)
    }

    /**
     * data is not read, and a message matching no branch is ignored.
     */
    override fun <T> onCommonCallback(msg: String, data: T?) {
        when (msg) {
            Constant.SERVICE_CLOSE -> {
                Log.e(callbackTag, "service_close")
                stopPeerLoop()
                stopHeartbeat()
                try {
                    // A failure here is printed and swallowed, so closeVpn still runs.
                    Mivanor.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                closeVpn()
            }

            Constant.SERVICE_START -> {
                Log.e(callbackTag, "service_start")
                // Without consent, vpnContentApi does the start and login; with consent,
                // prepareVpn starts at once and the login here uses TestApi.loginPeer.
                val vpnIntent = VpnService.prepare(this)
                if (vpnIntent != null) {
                    vpnContentApi.launch(vpnIntent)
                } else {
                    prepareVpn()
                    CoroutineScope(Dispatchers.IO).launch {
                        TestApi.loginPeer(this@MainActivity)
                    }
                }

            }

            Constant.GO_CONFIG -> {
                Log.e(callbackTag, "go_config")
                // Does nothing while the service is not bound.
                vpnService?.connect()
            }

            Constant.API_SUCCESS -> {
                Log.e(callbackTag, "api_success")
                pageToSetting()
            }

            Constant.API_FAIL -> {
                // Posted to the main looper so the Toast and loading state change run on the main
                // thread, whatever thread sent the message.
                Handler(Looper.getMainLooper()).post {
                    viewModel.setLoading(false)
                    Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show()
                }
            }

            Constant.SERVICE_ONLY_START -> {
                Log.e(callbackTag, "service_only_start")
                // The peer loop starts right away, even while the consent dialog from prepareVpn
                // is still open.
                Handler(Looper.getMainLooper()).post {
                    prepareVpn()
                    viewModel.setLoading(false)
                    viewModel.showComponent = false
                    startPeerLoop()
                }
            }
        }
    }
}
