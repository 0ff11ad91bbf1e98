/*
 * Turns a JSON object into a MarketConfig through the companion's parse. Places, categories and
 * each department's entries all become MarketOption values via one key/label/latLng reader. Guides
 * are built with their sections and paragraph text, and default to empty only when constructed in
 * code.
 */
package com.mironix.android

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

data class MarketConfig(
    val places: List<MarketOption>,
    val categories: List<MarketOption>,
    val departments: Map<String, List<MarketOption>>,
    val guides: List<MarketGuide> = emptyList()
) {
    companion object {
        private fun parseOptions(list: List<JsonObject>) = list.map { MarketOption(it.text("key"), it.text("label"), it.text("latLng")) }
        fun parse(value: JsonObject) = MarketConfig(
            places = parseOptions(value.rows("places")),
            categories = parseOptions(value.rows("categories")),
            departments = value.obj("departments").mapValues { (_, list) -> parseOptions((list as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()) },
            guides = value.rows("guides").map { guide ->
                MarketGuide(
                    key = guide.text("key"),
                    title = guide.text("title"),
                    intro = guide.text("intro"),
                    sections = guide.rows("sections").map { section ->
                        MarketGuideSection(
                            title = section.text("title"),
                            paragraphs = (section["paragraphs"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
                        )
                    }
                )
            }
        )
    }
}
