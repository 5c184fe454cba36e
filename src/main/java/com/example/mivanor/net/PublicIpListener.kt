/*
 * Records a reported public IP in TestApi.publicIp, saves it under "publicIp" in shared
 * preferences, and logs it.
 */
package com.example.mivanor.net

import android.util.Log

import com.example.mivanor.helper.SharedPreferenceUtil

val publicIpListener: (String) -> Unit = {
    TestApi.publicIp = it
    SharedPreferenceUtil.getInstance().put("publicIp", TestApi.publicIp)
    Log.e("ApiLog", "publicIp:${TestApi.publicIp}")
}
