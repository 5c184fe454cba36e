/*
 * Serializable page of members, with its paging counts kept as strings.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

@Serializable
data class PeersDataEntity(var total: String = "", var limit: String = "", var offset: String = "", var members: List<MemberEntity>)
