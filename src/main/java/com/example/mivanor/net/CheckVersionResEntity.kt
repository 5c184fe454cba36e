/*
 * Serializable response whose data holds a CheckEntity, or null when the payload omits it.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class CheckVersionResEntity(
    var data: CheckEntity? = null
) : BaseResEntity()
