/*
 * Wraps the shared ApiClient.client in inline reified helpers, so each GET or POST response is
 * deserialized straight into the caller's type T. GET variants take either a full URL or a
 * String.format template with a path, and may add query parameters and a bearer token.
 */
package com.example.mivanor.net

import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.takeFrom

object RequestApi {

    const val BASE_URL = "https://api.vpnservice.example"

    const val BASE_UPDATE_URL = "https://update.vpnservice.example/getVersion"

    const val BASE_CHECK_URL = "https://update.vpnservice.example/checkVersion"


    suspend inline fun <reified T> getData(url: String): T {
        return ApiClient.client.get<T> {
            this.url.takeFrom(url)
        }
    }

    suspend inline fun <reified T> getData(url: String, path: String): T {
        return ApiClient.client.get<T> {
            // The path fills the first format specifier in url; if the template has none, path is
            // silently ignored.
            this.url.takeFrom(String.format(url, path))
        }
    }


    suspend inline fun <reified T> getData(url: String, path: String, params: Map<String, String>, auth: String? = null): T {
        // This string is only logged; the request rebuilds the same value below.
        val req = String.format(url, path)
        println("req: $req")
        return ApiClient.client.get<T> {
            this.url.takeFrom(String.format(url, path))
            params.forEach { (t, u) -> parameter(t, u) }
            // A null auth adds no Authorization header; otherwise "Bearer " is prefixed, so
            // callers pass the raw token.
            auth?.apply {
                headers {
                    this.append(HttpHeaders.Authorization, "Bearer $auth")
                }
            }
        }
    }

    suspend inline fun <reified T> getData(url: String, params: Map<String, String>, auth: String? = null): T {
        return ApiClient.client.get<T> {
            this.url.takeFrom(url)
            params.forEach { (t, u) -> parameter(t, u) }
            auth?.apply {
                headers {
                    this.append(HttpHeaders.Authorization, "Bearer $auth")
                }
            }
        }
    }



    suspend inline fun <reified T> postData(
        url: String,
        headers: Map<String, String> = mapOf(),
        body: Map<String, String>
    ): T {
        return ApiClient.client.post<T> {
            this.url.takeFrom(url)
            headers {
                // Inside this block, headers refers to the map parameter, so each entry is
                // appended as a request header.
                headers.forEach { (t, u) ->
                    this.append(t, u)
                }
            }
            // The map is handed to the client unchanged; its encoding depends on the client's
            // configuration.
            this.body = body
        }
    }
}
