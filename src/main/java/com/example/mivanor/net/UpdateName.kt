package com.example.mivanor.net

object UpdateName {

    /**
     * Empty-string defaults allow building a request with only some fields set.
     */
    @kotlinx.serialization.Serializable
    data class UpdateNameReqEntity(
        var nodeId: String = "",
        var name: String = ""
    ) : BaseReqEntity()

    /**
     * Only code and message are read from the reply.
     */
    @kotlinx.serialization.Serializable
    class UpdateNameResEntity : BaseResEntity()
}
