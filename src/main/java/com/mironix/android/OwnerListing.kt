/*
 * Groups a marketplace listing with its image and message JSON objects.
 */
package com.mironix.android

import kotlinx.serialization.json.JsonObject

data class OwnerListing(
    val listing: MarketListing,
    val images: List<JsonObject>,
    val messages: List<JsonObject>
)
