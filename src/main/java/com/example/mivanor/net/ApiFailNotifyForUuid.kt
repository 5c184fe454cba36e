/*
 * Broadcasts API_FAIL with a null payload to each registered common callback; the result holds one
 * Unit each.
 */
package com.example.mivanor.net

import com.example.mivanor.Constant
import com.example.mivanor.helper.CommonCallbackHelper

 suspend fun notifyApiFailForUuid(): List<Unit> {
    return CommonCallbackHelper.mCommonCallbacks.map { callback ->
        callback.onCommonCallback(Constant.API_FAIL, null)
    }
}
