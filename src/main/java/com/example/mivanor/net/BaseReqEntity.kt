package com.example.mivanor.net

import kotlin.reflect.full.memberProperties

open class BaseReqEntity {
    // Collects every member property of the concrete subclass as a string map
    fun toMap(): Map<String, String>{
        val result = emptyMap<String, String>().toMutableMap()
        this::class.memberProperties.forEach{
            println("property name: ${it.name}")
            println("property value: ${it.getter.call(this)}")
            // Null values become the string "null" rather than being left out.
            result.put(it.name, it.getter.call(this).toString())
        }
        return result
    }
}
