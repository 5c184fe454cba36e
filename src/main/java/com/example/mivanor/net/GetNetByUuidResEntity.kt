/*
 * Serializable response holding an optional GetNetByUuidDataEntity; data defaults to null when
 * absent.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class GetNetByUuidResEntity(
    var data: GetNetByUuidDataEntity? = null,
     ): BaseResEntity()
