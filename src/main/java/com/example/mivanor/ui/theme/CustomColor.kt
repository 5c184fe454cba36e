/*
 * Defines a single object of fixed ARGB color constants; CustomTheme feeds the 80 and 40 tones
 * into its dark and light color schemes.
 */
package com.example.mivanor.ui.theme

import androidx.compose.ui.graphics.Color

object CustomColor {
  /**
   * Values are packed as 0xAARRGGBB, so a leading FF means fully opaque.
   */
  public val Gray_999: Color = Color(0xFF999999)

  public val Purple80: Color = Color(0xFFD0BCFF)

  public val PurpleGrey80: Color = Color(0xFFCCC2DC)

  public val Pink80: Color = Color(0xFFEFB8C8)

  public val Purple40: Color = Color(0xFF6650A4)

  public val PurpleGrey40: Color = Color(0xFF625B71)

  public val Pink40: Color = Color(0xFF7D5260)

  public val LightGray: Color = Color(0xFFF7F7F7)

  public val GrayDivider: Color = Color(0xFFE0E0E0)

  public val LightRed: Color = Color(0xFFFFEBEE)

  public val LightGreen: Color = Color(0xFFE5F9F2)

  public val LightBlue: Color = Color(0xFF0074E8)

  public val bgColorStart: Color = Color(0xFF251635)

  public val bgColorEnd: Color = Color(0xFF1B1924)

  public val secondaryBgColorEnd: Color = Color(0xFF29253C)

  public val primaryTextColor: Color = Color(0xFFFFFFFF)

  /**
   * Alpha 0x80 is 128 of 255, about 50% opacity over white.
   */
  public val secondaryTextColor: Color = Color(0x80FFFFFF)

  public val buttonColorStart: Color = Color(0xFFD2B2FD)

  public val buttonColorEnd: Color = Color(0xFF76DDFC)

  public val darkTextColor: Color = Color(0xFF1D1827)

  /**
   * Same half alpha applied to darkTextColor's RGB.
   */
  public val secondaryDarkTextColor: Color = Color(0x801D1827)

  public val buttonPrimaryTextColor: Color = Color(0xFF1D1827)
}
