/*
 * Immutable browse criteria; every field except place and category defaults to empty or false.
 */
package com.mironix.android

data class BrowseFilter(
    val place: String,
    val category: String,
    val department: String = "",
    val query: String = "",
    val minimum: String = "",
    val maximum: String = "",
    val photos: Boolean = false,
)
