package com.example.mivanor

import com.example.mivanor.net.TestApi
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun heartbeatLoop(scope: CoroutineScope) {
    // Stops once the scope is cancelled, checked before each send.
    while (scope.isActive) {
        try {
            TestApi.sendHeartbeat()
        } catch (e: IOException) {
            // Offline or the API unreachable: this beat is skipped, the loop goes on.
            e.printStackTrace()
        }
        // One heartbeat every 20 seconds, after each send returns.
        delay(20000L)
    }
}
