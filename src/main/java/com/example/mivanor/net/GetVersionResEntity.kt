/*
 * Serializable response with a nullable data string and a nullable recourds list of VersionEntity,
 * both defaulting to null.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class GetVersionResEntity (
    var data: String? = null,
    var recourds: List<VersionEntity>? = null
): BaseResEntity()
