package com.example.mivanor.ui.entity

/**
 * One peer card of the Manage screen: mode is the engine's peer state, delay the ping as "42ms".
 */
data class DetailEntity(
    var name: String = "",
    var ip: String = "",
    var ctime: String = "",
    var os: String = "",
    var status: String = "",
    var mode: String = "",
    var delay: String = ""
)
