@file:JvmName("LogHelperKt")

package com.example.mivanor.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.ActivityUtils
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LogHelper {
    /*
        保存app logcat 简单实现
     */
    suspend fun saveLogcatToFile(): File = withContext(Dispatchers.IO) {
            // The name has one-second resolution. Two saves within the same second share a name,
            // and FileWriter overwrites the earlier file.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val logFileName = "logcat_$timeStamp.txt"
            val logDirectory = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "LogcatLogs"
            )
            Log.d(TAG, "absolutePath: ${logDirectory.absolutePath}")
            if (!logDirectory.exists()) {
                logDirectory.mkdirs()
            }
            val logFile = File(logDirectory, logFileName)
            val currentTime = System.currentTimeMillis()
            Log.d(TAG, "timeStamp: $currentTime")
            // 执行logcat命令
            val logcatProc =
                Runtime.getRuntime().exec("logcat -d -t $currentTime")
            // Each line is also echoed through Log.i, so the device log receives a copy of the
            // dump. use closes the writer also when a write or the read throws.
            FileWriter(logFile).use { fileWriter ->
                logcatProc.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        Log.i(TAG, "line: $line")
                        fileWriter.write(line)
                        fileWriter.write("\n")
                    }
                }
            }

            openLogFile(logFile)
            logFile
        }

        internal fun openLogFile(logFile: File) {
            val activity = ActivityUtils.getTopActivity()
            val fileUri = getFileUri(activity, logFile)
            println("fileUri: $fileUri")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(fileUri, "text/plain")
            // The read grant lets the chosen viewer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                // Chooser failures are logged, not thrown, so saveLogcatToFile still returns the
                // file.
                val chooser = Intent.createChooser(intent, "Open Log File")
                ActivityUtils.startActivity(chooser)
            } catch (e: Exception) {
                Log.e(TAG, "Error opening file: ${e.message}")
            }
        }


        fun getFileUri(context: Context, file: File): Uri{
            // From API 24, where a file URI in an intent throws, a content URI is used, with
            // authority set to the package name plus ".provider". Earlier releases pass a plain
            // file URI.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(context,context.packageName + ".provider",file)
            } else {
                Uri.fromFile(file)
            }
        }

}

/**
 * Log tag for LogHelper. It is package-level, so other helpers here can use it.
 */
const val TAG = "LogHelper"
