/*
 * Groups the login request and reply entities. The reply's data holds the peer id and token, and
 * stays null when the reply carries no data.
 */
package com.example.mivanor.net

object PeerLogin {

    @kotlinx.serialization.Serializable
    data class PeerLoginReqEntity(
        var name: String = "",
        var arch: String = "",
        var os: String = "",
        var version: String = "",
        var nodeId: String = "",
        var macId: String = ""
    ) : BaseReqEntity()

    @kotlinx.serialization.Serializable
    data class PeerLoginResEntity(
        var data: PeerLoginDataEntity? = null
    ) : BaseResEntity()

    @kotlinx.serialization.Serializable
    data class PeerLoginDataEntity(
        var peerId: String = "",
        var token: String = ""
    )
}
