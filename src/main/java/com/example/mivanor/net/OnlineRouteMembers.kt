/*
 * Defines the kotlinx.serialization shapes for an online route members exchange: a request
 * carrying peer and network ids, and a response whose optional data holds two lists that nest the
 * member records.
 */
package com.example.mivanor.net

import kotlinx.serialization.Serializable

object OnlineRouteMembers {
        @Serializable
        data class OnlineRouteMembersEntity(
            var peer_id: String="",
            var network_id: String=""
        ) : BaseReqEntity()


        @Serializable
        data class OnlineRouteMembersDataEntity(
            var nodeOnlineMembers: List<RouteMembers>,
            var routeMembers: List<NodeOnlineMembers>
        )

        /**
         * No property has a default, so decoding fails if any of the eleven keys is missing from
         * the JSON.
         */
        @Serializable
        class Members(
            var p2pId:String,
            var ip:String,
            var remark:String,
            var name:String,
            var version:String,
            var arch:String,
            var os:String,
            var nodeId:String,
            var createAt:String,
            var updateAt:String,
            var deleteAt:String
        ) {

        }
        @Serializable
        class RouteMembers(
            var nodeId:String,
            var members: Members
            ){

        }
        @Serializable
        data class NodeOnlineMembers(
            var route_cidr:String,
            var member_ip:String,
            var p2p_id:String,
            ){

        }


        /**
         * data defaults to null, so a response without that key still decodes, and callers must
         * handle null.
         */
        @Serializable
        data class OnlineRouteMembersResEntity(
            var data: OnlineRouteMembersDataEntity ?=null,
        ):BaseResEntity()
    }
