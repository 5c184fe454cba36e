@file:JvmName("LogHelperKt")

package com.example.mivanor.helper

/**
 * Log tag for LogHelper. It is package-level, so other helpers here can use it.
 */
const val TAG = "LogHelper"
