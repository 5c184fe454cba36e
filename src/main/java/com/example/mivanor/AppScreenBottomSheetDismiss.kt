/*
 * Hides the bottom sheet when invoked by setting its shared Compose state flag to false.
 */
package com.example.mivanor

import androidx.compose.runtime.MutableState

class AppScreenBottomSheetDismiss(private val showBottomSheetDelegate: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showBottomSheetDelegate.value = false
    }
}
