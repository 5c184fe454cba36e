/*
 * Stores one value of type T as a JSON file in the app's files directory and exposes it as a
 * delegated property. Reading the property parses the file with Gson, and assigning it overwrites
 * the file. Nothing is cached.
 */
package com.example.mivanor.helper

import android.content.Context
import com.google.gson.Gson
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.createType

class SerializerHelper<T : Any>(context: Context, entityClass: KClass<T>) :
    ReadWriteProperty<Any?, T> {
    private var filePath = ""
    private val entityClass: KClass<T>

    init {
        this.entityClass = entityClass
        val clazzName = entityClass.createType().toString()
        // The path is the entity's type name plus a .json suffix, so two delegates for the same
        // class share one file.
        filePath = "${context.getFileStreamPath(clazzName).absolutePath}.json"
        println("ClassName: $clazzName, fp: ${filePath}")
    }



    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return getEntityFromFile(filePath)
    }

    private fun getEntityFromFile(filePath: String): T {
        val gson = Gson()
        // Opening throws FileNotFoundException if nothing has been written to this path yet.
        val fileInputStream = FileInputStream(filePath)
        val content = fileInputStream.use { inputStream ->
            inputStream.bufferedReader().use { it.readText() }
        }
        return gson.fromJson(content, entityClass.java)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putEntityToFile(value)
    }

    private fun putEntityToFile(entity: T) {
        // FileOutputStream truncates the existing file, so each write replaces the whole JSON
        // document.
        val fileOutputStream = FileOutputStream(filePath)
        fileOutputStream.use { outputStream ->
            outputStream.bufferedWriter().use {
                val content = Gson().toJson(entity)
                it.write(content)
            }
        }
    }
}
