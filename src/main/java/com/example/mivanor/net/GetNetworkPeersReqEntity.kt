/*
 * Serializable peer-list request; every field, including limit and offset, is a String that
 * defaults to empty.
 */
package com.example.mivanor.net

@kotlinx.serialization.Serializable
data class GetNetworkPeersReqEntity(
    var status: String = "",
    var limit: String = "",
    var offset: String = "",
    var name: String = ""
) : com.example.mivanor.net.BaseReqEntity()
