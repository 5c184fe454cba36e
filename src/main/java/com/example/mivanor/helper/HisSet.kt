/*
 * Converts a set of DataEntity to Gson JSON and back. Deserializing an empty string skips Gson and
 * returns a new empty HashSet.
 */
package com.example.mivanor.helper

import com.example.mivanor.net.DataEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object HisSet{
    /*
        Set 的序列化和反序列化简单实现
     */
    fun serializeSet(entities: Set<DataEntity>): String {
        val gson = Gson()
        return gson.toJson(entities)
    }

    fun deserializeSet(json: String): HashSet<DataEntity> {
        if (json.isNotEmpty()){
            val gson = Gson()
            // The TypeToken keeps the element type, so the elements come back as DataEntity
            // objects rather than generic maps.
            val setType = object : TypeToken<Set<DataEntity>>() {}.type
            return gson.fromJson(json, setType)
        }
         return HashSet<DataEntity>()
    }
}
