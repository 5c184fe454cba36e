/*
 * Holds row-content lambdas for settings labels; each is a RowScope extension, so callers pass it
 * where a Row content slot is expected.
 */
package com.example.mivanor.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.mivanor.R

object SettingsScreenLabels {
  /**
   * Resolves check_version through stringResource at composition, so the text follows the current
   * locale.
   */
  internal val checkVersionLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.check_version),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
  }

  /**
   * Same style as checkVersionLabel, showing the reset_nodeid string.
   */
  internal val resetNodeIdLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.reset_nodeid),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
  }
}
