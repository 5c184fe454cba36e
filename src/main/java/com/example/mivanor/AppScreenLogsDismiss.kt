/*
 * Closes the logs view when invoked by clearing its shared Compose state flag.
 */
package com.example.mivanor

import androidx.compose.runtime.MutableState

class AppScreenLogsDismiss(private val showLogsDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLogsDelegate.value = false
    }
}
