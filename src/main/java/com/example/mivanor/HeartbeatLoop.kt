package com.example.mivanor

import com.example.mivanor.net.TestApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun heartbeatLoop(scope: CoroutineScope) {
    // Stops once the scope is cancelled, checked before each send.
    while (scope.isActive) {
        TestApi.sendHeartbeat()
        // One heartbeat every 20 seconds, after each send returns.
        delay(20000L)
    }
}
