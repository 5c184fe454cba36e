/*
 * Sends API_FAIL with a null payload to each registered common callback, returning one Unit per
 * callback.
 */
package com.example.mivanor.net

import com.example.mivanor.Constant
import com.example.mivanor.helper.CommonCallbackHelper

suspend fun notifyApiFailForNetworkInfo(): List<Unit> {
    return CommonCallbackHelper.mCommonCallbacks.map { callback ->
        callback.onCommonCallback(Constant.API_FAIL, null)
    }
}
