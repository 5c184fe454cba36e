package com.example.mivanor.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import kotlinx.serialization.json.Json

/**
 * The one HTTP client of RequestApi: request maps go out as JSON, and replies decode into the
 * entities even when they carry keys the entities lack.
 */
object ApiClient {
    /**
     * Built on the first access to ApiClient, then one instance is shared by every caller.
     */
    val client = HttpClient(Android) {
        install(JsonFeature) {
            serializer = KotlinxSerializer(Json { ignoreUnknownKeys = true })
        }
    }
}
