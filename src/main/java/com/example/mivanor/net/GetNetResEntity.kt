/*
 * Serializable response whose data field has no default, so decoding requires it to be present.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class GetNetResEntity(
    var data: GetNetDataEntity
) : BaseResEntity()
