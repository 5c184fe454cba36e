/*
 * Serializable holder for a single integer status, defaulting to zero.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class CheckEntity(var status: Int = 0)
