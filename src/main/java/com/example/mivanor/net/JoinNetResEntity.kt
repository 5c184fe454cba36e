/*
 * Wraps a JoinNetDataEntity as data, which stays null when the payload omits it.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class JoinNetResEntity(
    var data: JoinNetDataEntity ?= null
): BaseResEntity()
