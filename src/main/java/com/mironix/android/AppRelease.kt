package com.mironix.android

import kotlinx.serialization.Serializable

/**
 * The release metadata the web app publishes: the newest version and, for a direct download, the
 * APK's size and lowercase SHA-256.
 */
@Serializable
data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val sizeBytes: Long? = null,
    val sha256: String? = null,
) {
    /** A usable announcement: a positive version with a name; the download fields may be absent. */
    fun isValid(): Boolean = versionCode > 0 && versionName.isNotBlank() &&
        (sizeBytes == null || sizeBytes > 0) && (sha256 == null || sha256.matches(SHA256))
}

private val SHA256 = Regex("[0-9a-f]{64}")

/** Only a valid release that names both the APK's size and its hash can be downloaded and verified. */
internal fun canDownload(release: AppRelease): Boolean =
    release.isValid() && release.sizeBytes != null && release.sha256 != null
