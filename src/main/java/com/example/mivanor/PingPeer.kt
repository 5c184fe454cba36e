/*
 * Pings a peer through Mivanor only when its status equals "online". Any other status and any
 * thrown exception both return 0.
 */
package com.example.mivanor

import android.util.Log

import com.example.mivanor.net.MemberEntity

import mivanor.Mivanor

fun pingPeer(peer: MemberEntity): Long {
    try {
        if ("online" == peer.status) {
            Log.e("pingPeer", peer.name + " : " + peer.p2p_id)
            return Mivanor.pingPeer(peer.p2p_id, 10)
        }
        return 0
    } catch (e: Exception) {
        e.printStackTrace()
        return 0
    }
}
