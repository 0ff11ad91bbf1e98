/*
 * Shared JSON lookups and link parsing for marketplace data. The text, rows and obj extensions
 * return empty defaults instead of throwing on missing or mistyped keys, and the top-level
 * wrappers expose the same lookups as plain functions. The link helpers accept only URLs that
 * NavigationPolicy.internal approves. They turn those URLs into a management token, a listing id,
 * or an absolute URL built on NavigationPolicy.HOME.
 */
package com.mironix.android

import android.net.Uri
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * With ignoreUnknownKeys, decoding skips server fields that the target class does not declare
 * instead of failing.
 */
val json = Json { ignoreUnknownKeys = true }

/**
 * A JSON null gives the fallback because contentOrNull is null. An object or array gives the
 * fallback because the cast fails.
 */
fun JsonObject.text(key: String, fallback: String = ""): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: fallback

/**
 * Array elements that are not objects are silently dropped.
 */
fun JsonObject.rows(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

fun JsonObject.obj(key: String): JsonObject =
    this[key] as? JsonObject ?: JsonObject(emptyMap())

@JvmName("textOf") fun text(obj: JsonObject, key: String, fallback: String = ""): String = obj.text(key, fallback)
@JvmName("rowsOf") fun rows(obj: JsonObject, key: String): List<JsonObject> = obj.rows(key)
@JvmName("objOf") fun obj(obj: JsonObject, key: String): JsonObject = obj.obj(key)
@JvmName("normalizeDigits") fun String.normalizedDigits(): String = normalizedDigits(this)

/**
 * Every value is stored as a JSON string primitive, never as a number or boolean.
 */
fun jsonObject(vararg values: Pair<String, String>) = buildJsonObject { values.forEach { (k, v) -> put(k, v) } }

// Extracts the token from an internal /tib/s/<token> link (the private link OwnerListingItem copies).
fun managementToken(link: String): String? = runCatching {
    val uri = Uri.parse(link.trim())
    if (!NavigationPolicy.internal(uri.toString())) return null
    val parts = uri.pathSegments
    // For example, /tib/s/ followed by 16 letters or digits returns that token, while a
    // 15-character token returns null. runCatching turns any parsing exception into null.
    if (parts.size == 3 && parts[0] == "tib" && parts[1] == "s") {
        parts[2].takeIf { it.isNotBlank() && it.length <= 256 && it.matches(Regex("[A-Za-z0-9_-]{16,256}")) }
    } else null
}.getOrNull()

fun listingId(link: String): Long? = runCatching {
    if (!NavigationPolicy.internal(link)) return null
    val parts = Uri.parse(link).pathSegments
    val isListing = parts.contains("") || parts.size == 2 && parts[0] == "products"
    // Only a positive last segment is accepted; for example, /products/42 gives 42, and
    // /products/0 gives null.
    parts.lastOrNull()?.toLongOrNull()?.takeIf { isListing && it > 0 }
}.getOrNull()

/**
 * trimEnd prevents a double slash when HOME ends with '/'.
 */
fun publicListingUrl(listing: MarketListing) = "${NavigationPolicy.HOME.trimEnd('/')}/products/${listing.id}"

fun marketImageUrl(path: String): String? {
    if (path.isBlank()) return null
    // A single leading slash is treated as site-relative and prefixed with HOME. A "//" path is
    // left unchanged and must pass the internal check by itself.
    val value = if (path.startsWith("/") && !path.startsWith("//")) {
        "${NavigationPolicy.HOME.trimEnd('/')}$path"
    } else path
    return value.takeIf(NavigationPolicy::internal)
}

// Maps any Unicode decimal digit to ASCII and the Arabic decimal separator to '.'.
fun normalizedDigits(value: String) = value.map { char ->
    when {
        // Character.digit returns -1 for non-digits; for example, the Persian five '۵' maps to
        // '5'.
        Character.digit(char, 10) >= 0 -> ('0' + Character.digit(char, 10))
        char == '٫' -> '.'
        else -> char
    }
}.joinToString("")
