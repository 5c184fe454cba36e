/*
 * Serializable record of a uuid, a name and a Long time.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class DataEntity(
    var uuid: String = "",
    var name: String = "",
    var time: Long = 0
    ) {
    /**
     * The printed form leaves out time.
     */
    override fun toString(): String {
        return "DataEntity(uuid='$uuid', name='$name')"
    }
}
