/*
 * Serializable holder of four nullable strings, each defaulting to null.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class VersionEntity(
    var id: String?= null,
    var url: String?= null,
    var update: String?= null,
    var versionName: String?= null
)
