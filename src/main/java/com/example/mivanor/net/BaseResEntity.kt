/*
 * Serializable response base carrying a numeric code and message text.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
open class BaseResEntity {
    var code: Int = 0
    var message: String = ""
}
