/*
 * Immutable value pairing a listing's token and numeric id with its title.
 */
package com.mironix.android

data class ManagedListing(val token: String, val id: Long, val title: String)
