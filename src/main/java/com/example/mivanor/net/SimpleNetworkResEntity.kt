/*
 * Response type extending BaseResEntity with an optional data payload that defaults to null when
 * absent.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class SimpleNetworkResEntity(
    val `data`: DataEntity? = null
) : BaseResEntity()
