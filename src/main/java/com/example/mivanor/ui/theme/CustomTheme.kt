/*
 * Chooses a Material 3 color scheme from the dark-mode flag and the dynamic-color opt-in, then
 * wraps content in MaterialTheme with the shared typography from getTypography.
 */
package com.example.mivanor.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = CustomColor.Purple80,
    secondary = CustomColor.PurpleGrey80,
    tertiary = CustomColor.Pink80
)

/**
 * Light primary is the stock Color.Blue rather than a CustomColor entry; unset roles keep
 * lightColorScheme defaults.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Color.Blue,
    secondary = CustomColor.PurpleGrey40,
    tertiary = CustomColor.Pink40,
    background = CustomColor.LightGray
)

@Composable
fun MivanorTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  // Dynamic color is available on Android 12+
  dynamicColor: Boolean = false,
  content: @Composable () -> Unit
) {
  // First match wins: dynamic color needs both the flag and API 31+, otherwise darkTheme picks the
  // static scheme; e.g. dynamicColor=true on API 30 with darkTheme=true gives DarkColorScheme.
  val colorScheme = when {
      dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
          val context = LocalContext.current
          if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
      }
      darkTheme -> DarkColorScheme
      else -> LightColorScheme
  }
  MaterialTheme(
      colorScheme = colorScheme,
      typography = getTypography(),
      content = content
  )
}
