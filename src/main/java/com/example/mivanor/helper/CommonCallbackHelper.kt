/*
 * Callbacks added through any instance go into one list held by the companion object and shared by
 * all instances; each add appends, so duplicates are kept.
 */
package com.example.mivanor.helper

/** 回调的辅助实现, 保存全局的回调列表 */
class CommonCallbackHelper {
    interface CommonCallback {
        fun <T> onCommonCallback(msg: String, data: T?)
    }

    fun addCommonCallback(commonCallback: CommonCallback) {
        mCommonCallbacks.add(commonCallback)
    }

    companion object {
        val mCommonCallbacks: MutableList<CommonCallback> = ArrayList()
    }
}
