/*
 * Handles a permission request result only by printing to standard output whether it was granted.
 */
package com.example.mivanor

import androidx.activity.result.ActivityResultCallback

object PermissionResultCallback : ActivityResultCallback<Boolean> {
    override fun onActivityResult(granted: Boolean) {
        if (granted) {
            println("Permission granted")
        } else {
            println("Permission denied!")
        }
    }
}
