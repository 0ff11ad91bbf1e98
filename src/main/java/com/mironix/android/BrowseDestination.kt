/*
 * Immutable value pairing a BrowseFilter with a map flag.
 */
package com.mironix.android

data class BrowseDestination(val filter: BrowseFilter, val map: Boolean)
