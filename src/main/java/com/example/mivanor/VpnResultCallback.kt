package com.example.mivanor

import androidx.activity.result.ActivityResultCallback

/**
 * Accepts a Boolean activity result and does nothing with it.
 */
object VpnResultCallback : ActivityResultCallback<Boolean> {
    override fun onActivityResult(result: Boolean) {
    }
}
