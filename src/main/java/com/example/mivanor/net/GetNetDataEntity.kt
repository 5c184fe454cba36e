/*
 * Serializable payload with a required networks list, so decoding fails if that field is missing.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class GetNetDataEntity(
    var networks: List<NetworksEntity>
)
