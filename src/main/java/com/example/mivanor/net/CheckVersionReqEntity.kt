/*
 * Serializable request body holding os and version strings, both defaulting to empty.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class CheckVersionReqEntity(
    var os: String = "",
    var version: String = ""
) :
    BaseReqEntity()
