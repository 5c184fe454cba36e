/*
 * Shows a modal bottom sheet with a title, an explanation and one button asking for the battery
 * optimisation exemption. Swiping the sheet away or tapping outside it calls onDismiss through
 * onDismissRequest. The button calls DeviceUtil.handleBatteryOptimization and then onDismiss.
 * Either way, hiding the sheet is up to the caller: it stays on screen as long as the caller keeps
 * composing it.
 */
package com.example.mivanor.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mivanor.helper.DeviceUtil
import com.example.mivanor.ui.theme.CustomColor

/**
 * Asks the user to exempt the app from battery optimisation; the button opens the vendor's or the
 * system's settings screen and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatteryOptimizationBottomSheet(onDismiss: () -> Unit) {
    // The composition's context is handed to handleBatteryOptimization, which starts the settings
    // activity from it; per HelpersTest, that is a vendor screen or the system's battery settings.
    val context = LocalContext.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = CustomColor.secondaryBgColorEnd
    ) {
        Column(Modifier.padding(16.dp)) {
            // AppStartTest looks for this exact title to tell whether the sheet is showing.
            Text(
                text = "电池优化",
                color = CustomColor.primaryTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "为保持 VPN 连接稳定，请允许本应用忽略电池优化",
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                color = CustomColor.secondaryTextColor,
                fontSize = 13.sp
            )
            // The gradient is painted on the Box behind a transparent Button, the same way as the
            // Link screen's join button.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(gradient, RoundedCornerShape(8.dp))
            ) {
                // The settings screen is launched before onDismiss runs; AppStartTest then expects
                // the title to be gone.
                Button(
                    onClick = {
                        DeviceUtil.handleBatteryOptimization(context)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(Color.Transparent)
                ) {
                    // AppStartTest clicks the button by this exact text, so changing the text
                    // breaks that test.
                    Text(text = "去设置", color = CustomColor.buttonPrimaryTextColor)
                }
            }
        }
    }
}
