/*
 * Serializable response wrapper; data stays null when the payload omits it, so callers must check
 * it first.
 */
package com.example.mivanor.net

@kotlinx.serialization.Serializable
data class GetNetworkPeersResEntity(
    var data: com.example.mivanor.net.PeersDataEntity? = null,

) : com.example.mivanor.net.BaseResEntity()
