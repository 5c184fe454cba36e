/*
 * Serializable request and response bodies for updating a peer's p2p id within a network, grouped
 * under one object.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

object UpdateP2PId {

    @Serializable
    data class UpdateP2PIdReqEntity(var peer_id: String = "", var network_id: String="", var p2p_id: String="" ) : BaseReqEntity()

    @Serializable
    data class UpdateP2PIdResEntity(
        var data: UpdateP2PIdDataEntity? = null
    ) : BaseResEntity()


    /**
     * Carries no payload, and the Unit default lets it be built with no arguments.
     */
    @Serializable
    data class UpdateP2PIdDataEntity(val dummy: Unit = Unit)


}
