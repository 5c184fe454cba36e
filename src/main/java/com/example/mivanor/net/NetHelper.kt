/*
 * Runs an HTTP GET in the background and passes the first line of the response body to a callback,
 * so the caller is never blocked.
 */
package com.example.mivanor.net

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun getPublicIp(callback: (String) -> Unit) {
    // The IO dispatcher passed to launch replaces Main, so the callback also runs on an IO thread,
    // and callers that touch the UI must switch threads themselves.
    CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
        val url = URL("https://ip-lookup.example")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"

        // Only the first line of the body is returned; "" when the lookup can't be reached.
        val ip: String = try {
            BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                reader.readLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }

        callback(ip)
    }
}
