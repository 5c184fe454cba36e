/*
 * Serializable request body carrying os and type strings, both defaulting to empty.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class GetVersionReqEntity(
    var os:String = "",
    var type:String = "",
) : BaseReqEntity()
