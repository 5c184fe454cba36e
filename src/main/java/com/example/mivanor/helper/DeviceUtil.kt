/*
 * Reads app and device details and sends the user to a screen for exempting the app from battery
 * optimization. The version lookups return "Unknown" when the package lookup throws
 * NameNotFoundException. The device name comes from stored preferences, with manufacturer and
 * model as the default. handleBatteryOptimization picks a vendor screen by Build.BRAND. Each
 * vendor opener falls back to the system battery optimization settings if starting its activity
 * throws.
 */
package com.example.mivanor.helper

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections

/** 设备信息辅助类, 包含应用信息、系统信息、MAC 地址获取及电池优化设置等功能 */
object DeviceUtil {
    fun getAppVersion(context: Context): String {
        var info = "Unknown"

        try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // From API 28 the long version code is read; older releases only offer the int
            // versionCode.
            info =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode.toString()
                    } else {
                        packageInfo.versionCode.toString()
                    }
        } catch (ignored: PackageManager.NameNotFoundException) {}

        return info
    }

    //应用信息
    fun getAppVersionName(context: Context): String {
        var versionName = "Unknown"

        try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            versionName = packageManager.getPackageInfo(packageName, 0).versionName.toString()
        } catch (ignored: PackageManager.NameNotFoundException) {}

        return versionName
    }

    //系统信息
    fun getKernelArchitecture() = Build.SUPPORTED_ABIS.joinToString(separator = ", ")

    //设备名称, 未设置时使用厂商和型号
    fun getName(): String {
        val deviceName = Build.MANUFACTURER + " " + Build.MODEL
        // A name saved by setName under the "name" key wins; otherwise the default is used, for
        // example "Xiaomi Mi 9" from manufacturer "Xiaomi" and model "Mi 9".
        return SharedPreferenceUtil.getInstance().get("name", deviceName)
    }

    fun setName(name: String) {
        SharedPreferenceUtil.getInstance().put("name", name)
    }

    fun getMacAddress(): String {
        return try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            val interfaceList = Collections.list(networkInterfaces)
            val name = "wlan0"
            // The interface name is matched ignoring case, so "WLAN0" also matches.
            val networkInterface = interfaceList.find { ni -> ni.name.equals(name, true) }
            // Each address byte becomes two uppercase hex digits, joined by colons, so the bytes
            // 0x0A and 0xFF give "0A:FF".
            networkInterface
                    ?.hardwareAddress
                    ?.joinToString(":") { String.format("%02X", it) }
                    ?: "02:00:00:00:00:00"
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }

    // 引导用户设置忽略电池优化
    fun handleBatteryOptimization(context: Context) {
        // Only the first matching brand runs. Any other brand goes straight to the generic
        // settings screen.
        when {
            Build.BRAND.equals("huawei", true) -> openHuaweiBatteryOptimization(context)
            Build.BRAND.equals("xiaomi", true) -> openXiaomiBatteryOptimization(context)
            Build.BRAND.equals("vivo", true) -> openVivoBatteryOptimization(context)
            Build.BRAND.equals("oppo", true) -> openOppoBatteryOptimization(context)
            else -> openBatteryOptimizationSettings(context)
        }
    }

    /**
     * The target activity is named explicitly. If that app or activity is missing, startActivity
     * throws and the generic screen opens instead.
     */
    fun openHuaweiBatteryOptimization(context: Context) {
        try {
            val intent =
                    Intent().setClassName(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"
                    )
            context.startActivity(intent)
        } catch (e: Exception) {
            openBatteryOptimizationSettings(context)
        }
    }

    fun openXiaomiBatteryOptimization(context: Context) {
        try {
            val intent =
                    Intent().apply {
                        setClassName(
                                "com.miui.powerkeeper",
                                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                        )
                        // The package name and its visible label are passed as extras to the
                        // vendor screen.
                        putExtra("package_name", context.packageName)
                        putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager))
                    }
            context.startActivity(intent)
        } catch (e: Exception) {
            openBatteryOptimizationSettings(context)
        }
    }

    fun openVivoBatteryOptimization(context: Context) {
        try {
            val intent =
                    Intent().setClassName(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                    )
            context.startActivity(intent)
        } catch (e: Exception) {
            openBatteryOptimizationSettings(context)
        }
    }

    fun openOppoBatteryOptimization(context: Context) {
        try {
            val intent =
                    Intent().setClassName(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                    )
            context.startActivity(intent)
        } catch (e: Exception) {
            openBatteryOptimizationSettings(context)
        }
    }

    fun openBatteryOptimizationSettings(context: Context) {
        // Unlike the vendor openers, this has no catch, so any failure to start the settings
        // screen reaches the caller.
        context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    // 检查是否忽略电池优化
    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when the app is already exempt, which lets callers skip handleBatteryOptimization.
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }
}
