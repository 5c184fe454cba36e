/*
 * Holds screen state for a view model: Compose State for component visibility, a loading flag and
 * a detail list, plus LiveData for a counter and an enabled flag. saveList turns the route members
 * into JSON and compares it with the copy stored under "routeMembers" in shared preferences. Only
 * when the two differ does it store the new JSON and notify each callback in
 * CommonCallbackHelper.mCommonCallbacks. The order is GO_CONFIG, then SERVICE_CLOSE, then
 * SERVICE_ONLY_START one second later on the main thread.
 */
package com.example.mivanor.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.example.mivanor.Constant
import com.example.mivanor.helper.CommonCallbackHelper
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.MemberEntity
import com.example.mivanor.net.OnlineRouteMembers
import com.example.mivanor.ui.entity.DetailEntity
import com.google.gson.Gson

class MainViewModel : ViewModel() {

    private val showComponentState  = mutableStateOf(true)
   /**
    * Backed by Compose state, so reads inside composables recompose when the value is set.
    */
   var  showComponent: Boolean
        get() = showComponentState.value
        set(value) {
            showComponentState.value = value
        }

    private val loadingState = mutableStateOf(false)

    private val _list = mutableStateOf<List<DetailEntity>>(emptyList())
    val list: State<List<DetailEntity>> = _list

    private val _count = MutableLiveData(0)
    val count: LiveData<Int> = _count

    private val _isEnabled = MutableLiveData(false)
    val isEnabled: LiveData<Boolean> = _isEnabled

    fun isLoading() = loadingState.value

    fun setLoading(isLoading: Boolean) {
        loadingState.value = isLoading
    }

    fun setList(newList: List<DetailEntity>) {
        _list.value = newList
    }

    fun incrementCount() {
        // A null value counts as 0, so the first call yields 1.
        _count.value = (_count.value ?: 0) + 1
    }

    fun toggleEnabled() {
        _isEnabled.value = !(_isEnabled.value ?: false)
    }

    fun saveList(
        list: List<MemberEntity>,
        route: List<OnlineRouteMembers.NodeOnlineMembers>,
    ) {
        // 处理routeMembers列表，转为Json
        val routeMembers = Gson().toJson(route.sortedBy { it.hashCode() })
        // The stored value defaults to an empty string, and Gson writes even an empty list as
        // "[]", so the first call with no saved value always counts as a change.
        val routeMembersString =
            SharedPreferenceUtil.getInstance().getSharedPreferencesInstance().getString(
                "routeMembers", ""
            )!!
        if (routeMembersString != routeMembers) {
            //  List不同，执行相应操作
            Log.e("apiLog",  ((routeMembersString != routeMembers).toString() + "  ====" + routeMembersString + " \n " + routeMembers ))
            SharedPreferenceUtil.getInstance().put("routeMembers", routeMembers)
            // Every callback gets GO_CONFIG before any gets SERVICE_CLOSE.
            CommonCallbackHelper.mCommonCallbacks.map {
                it.onCommonCallback(Constant.GO_CONFIG,  null)
            }
            CommonCallbackHelper.mCommonCallbacks.map {
                it.onCommonCallback(Constant.SERVICE_CLOSE,  null)
            }
            // Restart is posted to the main looper 1000 ms later, after the close callbacks have
            // already run.
            val main = Handler(Looper.getMainLooper())
            main.postDelayed({
                CommonCallbackHelper.mCommonCallbacks.map {
                    it.onCommonCallback(Constant.SERVICE_ONLY_START,  null)
                }
            }, 1000)
        }


    }
}
