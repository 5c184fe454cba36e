/*
 * Compose screen shown while a VPN link is up, with the upload and download speed, the public IP,
 * the online count, the link duration and a disconnect button. A LaunchedEffect fills the IP and
 * online count once, and only when the activity reports the VPN as prepared. It then loops about
 * once per second while TestApi.linkTime is positive, writing duration and speed strings into
 * remembered state that the Text composables read. The disconnect button shuts down Mivanor, the
 * activity's VPN and TestApi in that order, then calls onToggle. formatSpeed turns a one-second
 * byte count into a B/s, KB/s or MB/s label.
 */
package com.example.mivanor.ui.console

import android.net.TrafficStats
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mivanor.MainActivity
import com.example.mivanor.R
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.TestApi
import com.example.mivanor.ui.theme.CustomColor
import com.example.mivanor.ui.widget.DashedLine
import mivanor.Mivanor
import kotlinx.coroutines.delay

@Composable
fun ConsoleScreen(
    onToggle: () -> Unit
) {
    // These holders are remembered so they survive recomposition, and each write to .value from
    // the effect recomposes the Texts that read it.
    val ipStr = remember { mutableStateOf("0.0.0.0") }
    val onlineCountStr = remember { mutableStateOf("0") }
    val durationStr = remember { mutableStateOf("00") }
    val currentSpeedStr = remember { mutableStateOf("上传:0b/S 下载:0B/S") }
    val ctx = LocalContext.current
    // act is null when the context is not a MainActivity; then the prepared check below is false
    // and closeVpn is skipped.
    val act = ctx as? MainActivity

    // Keyed on Unit, so it starts once when the screen enters composition and is cancelled when it
    // leaves; the delay in the loop is the suspension point where that cancellation takes effect.
    LaunchedEffect(Unit) {
        if(act?.isVpnPrepared() == true){
            // Reads the key "rtnPublicIp" from shared preferences and falls back to the given
            // default when the key is absent; the !! throws if the call still yields null.
            ipStr.value = SharedPreferenceUtil.getInstance().getSharedPreferencesInstance().getString("rtnPublicIp", "")!!

            onlineCountStr.value = TestApi.getOnline()
        }
        // linkTime is re-read before every pass, so the loop ends as soon as it is no longer
        // positive, and it never runs if it starts at zero or below.
        while (TestApi.linkTime > 0){
            // Elapsed milliseconds, treating linkTime as a System.currentTimeMillis timestamp.
            val d = System.currentTimeMillis() - TestApi.linkTime
            // Example: d = 90,061,000 gives day 1, hour 1, min 1, sec 1, shown as "1 天 1 小时 1 分 1
            // 秒".
            val day = d / (24 * 3600 * 1000)
            val hour = d / (3600 * 1000) % 24
            val min = d / (60 * 1000) % 60
            val sec = (d / 1000) % 60
            val timeSt = buildString {
                // Units that are zero are left out, but seconds are always shown; d = 3,605,000
                // gives "1 小时 5 秒".
                if (day > 0) append("$day 天 ")
                if (hour > 0) append("$hour 小时 ")
                if (min > 0) append("$min 分 ")
                append("$sec 秒")
            }
            durationStr.value = timeSt
            // These are device-wide totals across all interfaces, taken before and after the
            // delay, so each difference is the bytes moved in roughly one second.
            val r1 = TrafficStats.getTotalRxBytes()
            val s1 = TrafficStats.getTotalTxBytes()
            // The delay also sets the loop's pace, so the duration text moves about once per
            // second.
            delay(1000)
            val r2 = TrafficStats.getTotalRxBytes()
            val s2 = TrafficStats.getTotalTxBytes()
            val rx = r2 - r1
            val tx = s2 - s1

            // tx is bytes sent (upload) and rx is bytes received (download).
            currentSpeedStr.value = "上传:${formatSpeed(tx)} 下载:${formatSpeed(rx)}"
        }
    }

    Column {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .background(
                    color = CustomColor.secondaryBgColorEnd,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            Text(
                text = stringResource(R.string.current_speed),
                modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp),
                color = CustomColor.primaryTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = currentSpeedStr.value,
                modifier = Modifier.padding(16.dp, 4.dp, 16.dp, 16.dp),
                color = CustomColor.primaryTextColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            DashedLine(
                color = CustomColor.secondaryTextColor,
                strokeWidth = 1f,
                dashLength = 10f,
                gapLength = 5f
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(0.dp, 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on each of the three columns splits the row into equal thirds.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.my_ip),
                        color = CustomColor.secondaryTextColor,
                        fontSize = 10.sp
                    )
                    Text(
                        text = ipStr.value,
                        color = CustomColor.primaryTextColor,
                        fontSize = 10.sp
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.current_online),
                        color = CustomColor.secondaryTextColor,
                        fontSize = 10.sp,
                    )
                    Text(
                        text = onlineCountStr.value,
                        color = CustomColor.primaryTextColor,
                        fontSize = 10.sp,
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.link_duration),
                        color = CustomColor.secondaryTextColor,
                        fontSize = 10.sp,
                    )
                    Text(
                        text = durationStr.value,
                        color = CustomColor.primaryTextColor,
                        fontSize = 10.sp,
                    )
                }
            }
        }
        // The button below has a transparent container, so this gradient painted on the enclosing
        // Box is what shows.
        val myGradientColors = listOf(
            CustomColor.buttonColorStart,
            CustomColor.buttonColorEnd
        )

        // Create the horizontal gradient brush
        val myHorizontalBrush = Brush.horizontalGradient(colors = myGradientColors)
        Box(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = myHorizontalBrush,
                    shape = RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Teardown runs in this order: Mivanor, the activity's VPN, TestApi, and only then
            // onToggle, so the caller switches screens after the link is shut.
            Button(
                onClick = {
                    try {
                        // Any exception from Mivanor.close() is only printed, so the activity and
                        // TestApi shutdown and onToggle still run.
                        Mivanor.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    act?.closeVpn()
                    TestApi.close()
                    onToggle()
                },
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                ),
                content = {
                    Text(text = stringResource(R.string.disconnect))
                }
            )
        }
    }
}

/**
 * Uses binary units with thresholds of 1,048,576 and 1,024 bytes. Examples: 2,097,152 gives "2.00
 * MB/s", 1,536 gives "1.50 KB/s", 512 gives "512 B/s". Zero and negative values fall through to
 * the B/s branch. String.format uses the default locale, so the decimal separator can differ by
 * device.
 */
fun formatSpeed(bytes: Long): String {
    return when {
        bytes / 1024.0 / 1024 >= 1 -> String.format("%.2f MB/s", bytes.toDouble() / 1024 / 1024)
        bytes / 1024.0 >= 1 -> String.format("%.2f KB/s", bytes.toDouble() / 1024)
        else -> "$bytes B/s"
    }
}
