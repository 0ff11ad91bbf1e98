/*
 * Stores marketplace data as strings in a private SharedPreferences file, with saved and managed
 * listings kept as JSON arrays.
 */
package com.mironix.android

import android.content.Context
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class MarketplaceStore(context: Context) {
    private val preferences = context.getSharedPreferences("native-marketplace", Context.MODE_PRIVATE)
    fun read(key: String) = preferences.getString(key, null)
    fun write(key: String, value: String?) = preferences.edit().putString(key, value).apply()
    fun saved() = runCatching {
        // A missing key reads as an empty array, and any parse error makes the whole list empty.
        json.parseToJsonElement(read("saved") ?: "[]").jsonArray.map { MarketListing(it.jsonObject) }
    }.getOrDefault(emptyList())
    fun saveListings(listings: List<MarketListing>) = write("saved", JsonArray(listings.map { it.raw }).toString())
    fun managed() = runCatching {
        json.parseToJsonElement(read("managed") ?: "[]").jsonArray.map {
            val item = it.jsonObject
            // The id is stored as a string and parsed back with toLong, so one malformed entry
            // empties the whole managed list.
            ManagedListing(item.text("token"), item.text("id").toLong(), item.text("title"))
        }
    }.getOrDefault(emptyList())
    fun saveManaged(listings: List<ManagedListing>) = write(
        "managed",
        JsonArray(listings.map {
            jsonObject("token" to it.token, "id" to it.id.toString(), "title" to it.title)
        }).toString(),
    )
    fun clearChat() = preferences.edit().apply {
        // Every key starting with chat- is removed in a single editor apply.
        preferences.all.keys.filter { it.startsWith("chat-") }.forEach { remove(it) }
    }.apply()
}
