package com.example.mivanor.net

import kotlinx.serialization.Serializable

/**
 * One peer of the network as the peers API lists it; ip carries its prefix, e.g. "10.8.0.5/24".
 */
@Serializable
data class MemberEntity(
    var name: String = "",
    var ip: String = "",
    var os: String = "",
    var status: String = "",
    var update_at: String = "",
    var p2p_id: String = ""
)
