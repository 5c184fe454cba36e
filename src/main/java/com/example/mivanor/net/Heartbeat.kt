/*
 * Groups the serializable heartbeat payloads: a request carrying peer and network identifiers, and
 * a response with optional data.
 */
package com.example.mivanor.net

object Heartbeat {

    @kotlinx.serialization.Serializable
    data class HeartbeatReqEntity(
        var peer_id: String = "",
        var network_id: String = ""
    ) : BaseReqEntity()

    @kotlinx.serialization.Serializable
    data class HeartbeatResEntity(
        var data: HeartbeatDataEntity? = null
    ) : BaseResEntity()

    @kotlinx.serialization.Serializable
    data class HeartbeatDataEntity(val dummy: Unit = Unit)
}
