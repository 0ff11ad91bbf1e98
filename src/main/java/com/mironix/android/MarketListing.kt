/*
 * Wraps one raw JSON listing object and exposes typed properties that are recomputed from it on
 * every access. Each property reads keys through JsonObject.text, so missing, null or
 * non-primitive fields become empty strings or chosen defaults instead of throwing.
 */
package com.mironix.android

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

data class MarketListing(val raw: JsonObject) {
    val id: Long
        get() = raw.text("item_id").toLongOrNull() ?: 0
    val title: String
        get() = raw.text("title")
    val description: String
        get() = raw.text("description", raw.text("data"))
    val category: String
        get() = raw.text("category", "sales")
    val place: String
        get() = raw.text("province", raw.text("state", Brand.defaultPlace))
    val department: String
        get() = raw.text("department")
    val location: String
        get() = raw.text("location")
    val price: String
        get() = raw.text("fprice").ifBlank { raw.text("price") }
    val displayPrice: String
        get() = if (price.isBlank()) tr("Contact for price", "قیمت توافقی")
        else if (!price.trimEnd().endsWith("")) "${price.trim()}" else price
    val pin: String
        get() = raw.text("LatLng")
    /**
     * Only the exact string "approximate" counts; any other value or a missing key gives false.
     */
    val approximate: Boolean
        get() = raw.text("mapPrivacy") == "approximate"
    val images: List<String>
        get() = ((raw["images"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList())
            .ifEmpty { listOf(raw.text("image")).filter(String::isNotBlank) }
    val status: String
        get() = when {
            raw.text("client_deleted") == "true" -> tr("Deleted", "حذف شده")
            raw.text("email_confirmation_required") == "true" -> tr("Awaiting email confirmation", "در انتظار تأیید ایمیل")
            raw.text("publishing_flag") in listOf("1", "true") -> tr("Published", "منتشر شده")
            else -> tr("Pending review", "در انتظار بررسی")
        }
}
