package com.example.mivanor.net

/**
 * This object declares only a request type, and that same type is used for the reply.
 */
object UpdateStatus {

    /**
     * Sent as the request and also decoded from the reply.
     */
    @kotlinx.serialization.Serializable
    data class UpdateStatusReqEntity(
        var nodeId: String = "",
        var uuid: String = "",
        var status: String = ""
    ) : BaseReqEntity()
}
