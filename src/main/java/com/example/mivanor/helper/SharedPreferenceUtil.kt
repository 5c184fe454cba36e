/*
 * Wraps one SharedPreferences file behind a process-wide singleton. init must run before
 * getInstance, and later init calls keep the first file name. Int, Long, Float, Boolean and String
 * values use their native slots. Any other object is stored as a Gson JSON string, which get
 * parses back using its reified type.
 */
package com.example.mivanor.helper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class SharedPreferenceUtil private constructor(context: Context, fileName: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun <T> put(key: String, value: T) {
        // apply returns before the change reaches disk.
        with(prefs.edit()) {
            when (value) {
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
                is String -> putString(key, value)
                else -> {
                    // Any other type is saved as JSON text, including Double.
                    val gson = Gson()
                    val json = gson.toJson(value)
                    putString(key, json)
                }
            }
            apply()
        }
    }

    /**
     * Reading a key as a different kind than it was saved as makes SharedPreferences throw
     * ClassCastException.
     */
    inline fun <reified T> get(key: String, defaultValue: T): T {
        val sharedPreferencesInstance = getSharedPreferencesInstance()
        return when (T::class) {
            Int::class -> sharedPreferencesInstance.getInt(key, defaultValue as Int) as T
            Long::class -> sharedPreferencesInstance.getLong(key, defaultValue as Long) as T
            Float::class -> sharedPreferencesInstance.getFloat(key, defaultValue as Float) as T
            Boolean::class -> sharedPreferencesInstance.getBoolean(key, defaultValue as Boolean) as T
            String::class -> sharedPreferencesInstance.getString(key, defaultValue as String) as T
            else -> {
                val gson = Gson()
                // A missing key gives null JSON, for which Gson returns null, so the default is
                // used.
                val json = sharedPreferencesInstance.getString(key, null)
                val value = gson.fromJson(json, T::class.java)
                value ?: defaultValue
            }
        }
    }

    /**
     * This accessor is public so the inline get can reach prefs, because a public inline function
     * may not touch private members.
     */
    fun getSharedPreferencesInstance(): SharedPreferences = prefs

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun contains(key: String): Boolean = prefs.contains(key)

    fun clear() = prefs.edit().clear().apply()

    companion object {
        private var instance: SharedPreferenceUtil? = null

        fun init(context: Context, fileName: String = "default_prefs") {
            // Double-checked locking means only the first call creates the instance.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = SharedPreferenceUtil(context, fileName)
                    }
                }
            }
        }

        fun getInstance(): SharedPreferenceUtil {
            return instance ?: throw IllegalStateException("SharedPreferencesUtil is not initialized. Call init() first.")
        }
    }
}
