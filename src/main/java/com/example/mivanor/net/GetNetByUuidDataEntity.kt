/*
 * Wraps the single network object that a get-by-uuid reply carries.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class GetNetByUuidDataEntity(
    var network: NetworksEntity
)
