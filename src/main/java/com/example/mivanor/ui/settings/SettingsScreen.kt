/*
 * Shows a version string and two buttons: one checks for an app update and one resets the device
 * number. The update path runs in order: the click handler calls TestApi.checkVersion and then
 * TestApi.getVersion off the main thread, stores the first record in the top-level download, and
 * sets openVersionDialog. That state shows UpdateDialog, and confirming it calls
 * downloadAndInstall. That function queues a DownloadManager request and listens for the
 * completion broadcast carrying its id, then installApk opens the saved file through FileProvider.
 * Both dialog actions clear download and the flag together.
 */
package com.example.mivanor.ui.settings

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.example.mivanor.helper.DeviceUtil
import com.example.mivanor.net.TestApi
import com.example.mivanor.net.VersionEntity
import com.example.mivanor.ui.theme.CustomColor
import com.example.mivanor.ui.widget.UpdateDialog

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the record the click handler picked for the dialog. It lives outside composition, so
 * Compose does not observe it, and openVersionDialog is what triggers the recomposition that reads
 * it.
 */
var download: VersionEntity? = null

@Composable
fun SettingsScreen(context: Context = LocalContext.current) {
    //版本弹窗?
    val coroutineScope = rememberCoroutineScope()
    // remember keeps the flag across recompositions but not across a configuration change, because
    // it is not rememberSaveable.
    val openVersionDialog = remember {
        mutableStateOf(false)
    }
    Column(
        Modifier
            .padding(13.dp)
            .wrapContentHeight()
            .background(
                color = CustomColor.secondaryBgColorEnd,
                shape = RoundedCornerShape(8.dp)

            ),
        Arrangement.Top,
        Alignment.Start
    ) {


        Text(
            text = "当前版本:" + DeviceUtil.getAppVersionName(context),
            Modifier.padding(13.dp, top = 16.dp, bottom = 13.dp, end = 13.dp),
            color = CustomColor.primaryTextColor
        )

        Box(
            Modifier
                .padding(13.dp, end = 13.dp, top = 0.dp, bottom = 13.dp)
                .fillMaxWidth(1f)
                .height(50.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(
                            CustomColor.buttonColorStart, CustomColor.buttonColorEnd,
                        )
                    ),
                    shape = RoundedCornerShape(8.dp)
                ),
            Alignment.TopStart

        ) {
            Button(
                onClick = {
                    coroutineScope.launch {
                        try {
                            // The network call runs on Dispatchers.IO, and the coroutine then
                            // resumes in the composition scope, where the Toast calls below run.
                            val result = withContext(Dispatchers.IO) {
                                TestApi.checkVersion(context)
                            }
                            // Only status 3 goes on to fetch version records. Every other value
                            // shows the already-up-to-date toast.
                            if (result.data!!.status == 3) {
                                //更新APP
                                val versionData = withContext(Dispatchers.IO) {
                                    TestApi.getVersion()
                                }
                                // A null or empty record list shows the server's message instead
                                // of the dialog. When records exist, only element 0 is used, even
                                // if several come back.
                                if (versionData.recourds != null && versionData.recourds!!.isNotEmpty()) {
                                    // download is assigned before the flag is set, so the
                                    // recomposition caused by the flag already sees the record.
                                    download = versionData.recourds!![0]
                                    openVersionDialog.value = true
                                } else {
                                    Toast.makeText(
                                        context,
                                        versionData.message,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                Toast.makeText(
                                    context,
                                    "已是最新版本，无需更新",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: IOException) {
                            // Offline or the version service unreachable: nothing to show.
                            e.printStackTrace()
                        }
                    }
                },
                Modifier.fillMaxSize(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(Color.Transparent),
            ) {
                Text(text = "检查版本更新", color = CustomColor.buttonPrimaryTextColor)

            }

        }




        //重置设备号
        Box(
            Modifier
                .padding(13.dp, end = 13.dp, top = 0.dp, bottom = 13.dp)
                .fillMaxWidth(1f)
                .height(50.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(
                            CustomColor.buttonColorStart, CustomColor.buttonColorEnd,
                        )
                    ),
                    shape = RoundedCornerShape(8.dp)
                ),
            Alignment.TopStart

        ) {
            // resetNodeID is called directly in the click handler, with no coroutine and no
            // feedback to the user.
            Button(
                onClick = {
                    TestApi.resetNodeID()
                },
                Modifier.fillMaxSize(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(Color.Transparent),
            ) {
                Text(text = "重置设备号", color = CustomColor.buttonPrimaryTextColor)

            }

        }


    }
    // Both the flag and a non-null download are needed for the dialog to appear. If the flag is
    // true while download is null, nothing is drawn and the flag stays true.
    if (openVersionDialog.value) {
        download?.let { entity ->

            val dialogTitle = entity.versionName ?: "新版本发布啦！"
            val dialogContent = entity.update ?: ""

            // The key is the same state object on every recomposition, so this lambda is built
            // once. onConfirmation below is rebuilt on each recomposition.
            val onDismissRequest = remember(openVersionDialog) { {
                download = null
                openVersionDialog.value = false }
            }
            val onConfirmation = {
                val url = entity.url
                if (url != null) {
                    // A null url skips the download, but the dialog still closes and download is
                    // cleared. Every update is saved under the fixed name "update.apk".
                    downloadAndInstall(context, url, "update.apk")
                }
                download = null
                openVersionDialog.value = false
            }
            UpdateDialog(
                versionName = dialogTitle,
                updateContent = dialogContent,
                onDismiss = onDismissRequest,
                onConfirm = onConfirmation,
                false
            )
        }

    }

}

/**
 * Queues the download, registers a one-shot completion listener, then shows a toast. An exception
 * while building or queuing the request shows the bad-address toast instead. For example,
 * DownloadManager.Request rejects URIs that are not http or https.
 */
fun downloadAndInstall(context: Context, url: String, fileName: String) {
    try {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("正在下载更新")
            setDescription("新版本下载中...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // This is the app-specific external Downloads directory, and installApk rebuilds the
            // same path from fileName, so the two must stay in step.
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
            setMimeType("application/vnd.android.package-archive") // APK 类型
        }

        // With an earlier file of that name, DownloadManager would save under another name and
        // the install below would open the old file.
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).delete()
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is the only link between this request and the broadcasts that arrive
        // later.
        val downloadId = downloadManager.enqueue(request)
        val listener = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // If the extra is missing the default is -1, and a null intent gives null. Neither
                // can equal a real download id.
                val receivedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (receivedId == downloadId) {
                    // The listener unregisters itself on the first matching broadcast, so later
                    // completions do not start a second install. It uses the outer context, the
                    // one it was registered with.
                    context.unregisterReceiver(this)
                    installApk(context, fileName)
                }
            }
        }
        // The filter matches every ACTION_DOWNLOAD_COMPLETE broadcast, so the id check above
        // selects this download.
        ContextCompat.registerReceiver(
            context,
            listener,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            // The completion broadcast comes from the system's download provider, another app.
            ContextCompat.RECEIVER_EXPORTED
        )


        // This toast is reached only after both enqueue and registration succeed.
        Toast.makeText(context, "正在下载更新！请稍后。", Toast.LENGTH_SHORT).show()
    }catch (e:Exception) {
        Toast.makeText(context, "下载地址错误！", Toast.LENGTH_SHORT).show()
        e.printStackTrace()
    }
}

fun installApk(context: Context, fileName: String) {
    // Builds the same path that setDestinationInExternalFilesDir wrote to.
    val apkFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
    // The authority must match a FileProvider declared for this package whose paths cover the
    // Downloads files directory. Otherwise getUriForFile throws IllegalArgumentException.
    val apkUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        apkFile
    )

    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because the context may not be an Activity. The read grant lets the
        // package installer open the content URI.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    }

    // This runs inside the receiver's onReceive and is not wrapped in try, so any exception it
    // throws propagates from there.
    context.startActivity(intent)
}
