package com.example.mivanor

import com.example.mivanor.net.TestApi

// Функция loginVpnPeer как suspend функция
suspend fun loginVpnPeer(activity: MainActivity) {
    // Passes the activity through to TestApi.loginPeer.
    TestApi.loginPeer(activity)
}
