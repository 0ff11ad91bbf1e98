package com.mironix.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the newest release from the web app (api/app/release under BuildConfig.RELEASE_BASE_URL).
 */
internal object AppReleaseClient {
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun latest(): AppRelease = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${BuildConfig.RELEASE_BASE_URL}api/app/release").header("Cache-Control", "no-cache").build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Release check failed: HTTP ${response.code}")
            json.decodeFromString(AppRelease.serializer(), response.body!!.string())
        }
    }
}
