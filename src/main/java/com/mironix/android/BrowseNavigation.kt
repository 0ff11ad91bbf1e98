/*
 * Converts a BrowseFilter into a shop URL and parses internal links back into a BrowseDestination,
 * and moves a ListingDraft to another province. Both directions pass prices through browsePrice,
 * so a price is cleaned up the same way when it is written and when it is read. Parsing accepts a
 * place only if MarketConfig lists it, and a department only if it is listed under "sales";
 * otherwise it uses the fallback place and an empty department.
 */
package com.mironix.android

import android.net.Uri

// Strips separators and whitespace; empty unless the result is a whole number within range.
internal fun browsePrice(value: String): String {
    val normalized = normalizedDigits(value)
        .replace(",", "")
        .replace("٬", "")
        .filterNot(Char::isWhitespace)
    // Values outside the inclusive range, negatives, or text that does not parse become null and
    // then an empty string; a cleaned value of "-5" returns "".
    val parsed = normalized.toLongOrNull()?.takeIf { it in 0..1_000_000_000_000L }
    return parsed?.toString().orEmpty()
}

/**
 * The province parameter is always written, even when blank, and the category is never written;
 * any other field is added only when it is set.
 */
internal fun browseFilterUrl(
    filter: BrowseFilter,
    map: Boolean = false
): String = Uri.parse("${NavigationPolicy.HOME}shop").buildUpon()
    .appendQueryParameter("province", filter.place).apply {
        if (filter.department.isNotBlank()) appendQueryParameter("subcategory", filter.department)
        if (filter.query.isNotBlank()) appendQueryParameter("q", filter.query.trim())
        // A price that browsePrice rejects is left out of the URL without any error.
        browsePrice(filter.minimum).takeIf(String::isNotBlank)
            ?.let { appendQueryParameter("priceFrom", it) }
        browsePrice(filter.maximum).takeIf(String::isNotBlank)
            ?.let { appendQueryParameter("priceTo", it) }
        if (filter.photos) appendQueryParameter("withImages", "1")
        if (map) appendQueryParameter("map", "1")
    }
    .build()
    .toString()

/**
 * Returns null for external links and for paths other than "/", "/shop" or a "c" path with at
 * least three segments.
 */
internal fun browseDestination(
    link: String,
    config: MarketConfig,
    fallback: BrowseFilter
): BrowseDestination? {
    if (!NavigationPolicy.internal(link)) return null
    val uri = Uri.parse(link)
    val segments = uri.pathSegments
    val localizedBrowse = segments.size >= 3 && segments[0] == "c"
    if (uri.path !in listOf("/", "/shop") && !localizedBrowse) return null
    val place = if (localizedBrowse) segments[1] else uri.single("province")
    val department = if (localizedBrowse) {
        // For "/c/p/x/ltr/d" the place is p and the department is d; without "ltr" as the fourth
        // segment, the department comes from the subcategory query parameter.
        if (segments.getOrNull(3) == "ltr") segments.getOrNull(4).orEmpty() else uri.single("subcategory")
    } else {
        uri.single("subcategory")
    }
    // The category is always "sales", and an unknown place falls back to the place in fallback.
    return BrowseDestination(
        filter = BrowseFilter(
            place = config.places.firstOrNull { it.key == place }?.key ?: fallback.place,
            category = "sales",
            department = department
                .takeIf { value -> config.departments["sales"].orEmpty().any { it.key == value } }
                .orEmpty(),
            query = uri.single("q").trim(),
            minimum = browsePrice(uri.single("priceFrom")),
            maximum = browsePrice(uri.single("priceTo")),
            photos = uri.single("withImages") == "1"
        ),
        map = uri.single("map") == "1"
    )
}

/**
 * A parameter that is absent or repeated yields an empty string, so an ambiguous value is ignored.
 */
private fun Uri.single(name: String): String = getQueryParameters(name).singleOrNull().orEmpty()

/**
 * Changing province clears location.
 */
internal fun ListingDraft.inProvince(place: String): ListingDraft = if (place == this.place) {
    // The same province returns the receiver itself, so its location is kept.
    this
} else {
    copy(
        place = place,
        location = ""
    )
}
