/*
 * A network's id and identifier; both default to empty when absent.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class NetworksEntity(
    var id: String = "",
    var identifier: String = ""
)
