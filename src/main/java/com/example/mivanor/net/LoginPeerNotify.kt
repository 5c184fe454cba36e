/*
 * Sends GO_CONFIG and then SERVICE_CLOSE to each common callback right away. After one second on
 * the main thread, it sends SERVICE_ONLY_START and then API_SUCCESS.
 */
package com.example.mivanor.net

import android.os.Handler
import android.os.Looper

import com.example.mivanor.Constant
import com.example.mivanor.helper.CommonCallbackHelper

suspend fun loginPeerNotify(): Boolean {
    CommonCallbackHelper.mCommonCallbacks.map { callback ->
        callback.onCommonCallback(Constant.GO_CONFIG, null)
    }
    CommonCallbackHelper.mCommonCallbacks.map { callback ->
        callback.onCommonCallback(Constant.SERVICE_CLOSE, null)
    }

    // The Boolean is postDelayed's result: true means the delayed block was queued, not that it
    // has run.
    return Handler(Looper.getMainLooper()).postDelayed({
        CommonCallbackHelper.mCommonCallbacks.map { callback ->
            callback.onCommonCallback(Constant.SERVICE_ONLY_START, null)
        }
        CommonCallbackHelper.mCommonCallbacks.map { callback ->
            callback.onCommonCallback(Constant.API_SUCCESS, null)
        }
    }, 1000)
}
