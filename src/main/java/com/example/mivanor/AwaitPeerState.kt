/*
 * Waits for a pending ping to finish, then reads the peer's state by its p2p_id. A failure at
 * either step returns the string "Error" instead of throwing.
 */
package com.example.mivanor

import com.example.mivanor.net.MemberEntity

import mivanor.Mivanor

import kotlinx.coroutines.Deferred

suspend fun awaitPeerState(pingPeerDeferred: Deferred<Long>, peer: MemberEntity): String {
    try {
        // Дожидаемся завершения пинга, прежде чем читать состояние пира
        pingPeerDeferred.await()
    } catch (e: Exception) {
        e.printStackTrace()
        return "Error"
    }
    try {
        return Mivanor.peerState(peer.p2p_id)
    } catch (e: Exception) {
        e.printStackTrace()
        return "Error"
    }
}
