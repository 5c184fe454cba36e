/*
 * Serializable join-network record; each string field defaults to empty when the input omits it.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class JoinNetDataEntity(
    var ip: String= "",
    var networkId: String= "",
    var status: String= "",
    var name: String = "",
    var logRecordId: String = ""
)
