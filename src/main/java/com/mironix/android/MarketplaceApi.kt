package com.mironix.android

import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON over HTTPS to the marketplace site. Every call runs on Dispatchers.IO, sends the account
 * token as a bearer token when there is one, and turns a non-2xx answer into MarketplaceFailure
 * with the server's message.
 */
class MarketplaceApi {
    private var accountToken: () -> String = { "" }

    fun setAccountToken(provider: () -> String) { accountToken = provider }

    suspend fun get(path: String, query: Map<String, String> = emptyMap()): JsonObject =
        send("GET", url(path, query), null, accountToken())

    suspend fun post(path: String, body: JsonObject): JsonObject =
        send("POST", url(path), body.toString().toRequestBody(JSON), accountToken())

    suspend fun listings(filter: BrowseFilter, offset: Int, limit: Int = 20): List<MarketListing> = get(
        "api/listings",
        listOf(
            "province" to filter.place, "category" to filter.category, "department" to filter.department,
            "q" to filter.query.trim(), "min" to filter.minimum.trim(),
            "max" to filter.maximum.trim(), "photos" to if (filter.photos) "1" else "",
            "offset" to offset.toString(), "limit" to limit.toString(),
        ).filter { it.second.isNotBlank() }.toMap(),
    ).rows("listings").map(::MarketListing)

    /** The current public rows for these ids; a deleted or unpublished listing is absent. */
    suspend fun listingSnapshots(ids: List<Long>): Map<Long, MarketListing> = ids.chunked(100).flatMap { part ->
        get("api/listings", mapOf("ids" to part.joinToString(","), "limit" to part.size.toString())).rows("listings").map(::MarketListing)
    }.associateBy { it.id }

    suspend fun detail(id: Long): MarketListing = MarketListing(get("api/listings/$id").obj("listing"))

    suspend fun owner(token: String): OwnerListing = get("api/client-listings/${encode(token)}").let {
        OwnerListing(MarketListing(it.obj("listing")), it.rows("images"), it.rows("messages"))
    }

    /**
     * A new listing (blank token) or an edit, sent as multipart: the draft's fields, its new photos
     * as files, the kept server photos under "existing" and the removed ones under "removed".
     */
    suspend fun save(draft: ListingDraft): JsonObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            draft.fields().forEach { (key, value) -> addFormDataPart(key, value) }
            draft.existing.map { it.text("field") }.filter { it.isNotBlank() }.forEach {
                addFormDataPart(if (it in draft.removed) "removed" else "existing", it)
            }
            draft.photos.map(::File).forEach { addFormDataPart("photos", it.name, it.asRequestBody(JPEG)) }
        }.build()
        val path = if (draft.token.isBlank()) "api/client-listings" else "api/client-listings/${encode(draft.token)}"
        return send("POST", url(path), body, accountToken())
    }

    suspend fun saveShop(value: JsonObject): JsonObject = post("api/my-shop", value)

    suspend fun delete(token: String): JsonObject =
        send("DELETE", url("api/client-listings/${encode(token)}"), null, accountToken())

    /** Account and messaging calls under api/chat/, with the session token given by the caller. */
    suspend fun chat(path: String, token: String, payload: JsonObject? = null, method: String = if (payload == null) "GET" else "POST"): JsonObject =
        send(method, url("api/chat/$path"), payload?.toString()?.toRequestBody(JSON), token)

    /** Looks the address up inside the GeoJSON boundary; the answer has "lat" and "lng" when found. */
    suspend fun geocode(address: String, boundary: JsonObject?): JsonObject =
        post("api/geocode", buildJsonObject { put("address", address); boundary?.let { put("boundary", it) } })

    /** Registers this device's push token for the signed-in account. */
    suspend fun registerDevice(token: String, pushToken: String): JsonObject =
        chat("devices", token, buildJsonObject { put("pushToken", pushToken); put("platform", "android") })

    /** Removes this device's push token from the account. */
    suspend fun unregisterDevice(token: String, pushToken: String): JsonObject =
        chat("devices", token, buildJsonObject { put("pushToken", pushToken) }, "DELETE")

    private fun url(path: String, query: Map<String, String> = emptyMap()): HttpUrl =
        BuildConfig.MARKETPLACE_BASE_URL.toHttpUrl().resolve(path)!!.newBuilder()
            .apply { query.forEach { (key, value) -> addQueryParameter(key, value) } }.build()

    private fun encode(value: String) = Uri.encode(value)

    private suspend fun send(method: String, url: HttpUrl, body: RequestBody?, token: String): JsonObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("User-Agent", Brand.agent).header("Accept", "application/json")
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .method(method, body).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val value = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (!response.isSuccessful) throw MarketplaceFailure(
                response.code,
                value?.text("error")?.ifBlank { null } ?: value?.text("message")?.ifBlank { null }
                    ?: tr("Request failed (${response.code}).", "درخواست ناموفق بود (${response.code})."),
            )
            value ?: if (text.isBlank()) JsonObject(emptyMap()) else throw IOException("Invalid response")
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        val JPEG = "image/jpeg".toMediaType()
        val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
}
