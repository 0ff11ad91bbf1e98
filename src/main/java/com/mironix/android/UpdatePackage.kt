/*
 * Immutable description of a package's identity, version and signing certificates.
 */
package com.mironix.android

internal data class UpdatePackage(
    val name: String,
    val versionCode: Long,
    val versionName: String?,
    val signers: Set<String>
)
