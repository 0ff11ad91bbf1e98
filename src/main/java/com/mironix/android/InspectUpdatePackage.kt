package com.mironix.android

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.security.MessageDigest

/**
 * Checks a downloaded archive against the installed app and the release it was downloaded for:
 * the same package name, the release's versionCode and higher than the installed one, and the
 * same set of signers. Each reader gets the PackageManager flags to use. Returns the archive's
 * identity; any mismatch throws UpdateFailure.
 */
internal fun inspectUpdatePackage(
    release: AppRelease,
    installedInfo: (Long) -> PackageInfo?,
    archiveInfo: (Long) -> PackageInfo?,
): UpdatePackage {
    val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES).toLong()
    val installed = installedInfo(flags)?.let(::updatePackage)
    val archive = archiveInfo(flags)?.let(::updatePackage)
    if (installed == null || archive == null || archive.name != installed.name ||
        archive.versionCode != release.versionCode || archive.versionCode <= installed.versionCode ||
        archive.signers != installed.signers
    ) throw UpdateFailure("This update couldn't be verified. Please download it again.")
    return archive
}

/** Signers are the SHA-256 digests (lowercase hex) of the package's current signing certificates. */
private fun updatePackage(info: PackageInfo): UpdatePackage = UpdatePackage(
    name = info.packageName,
    versionCode = PackageInfoCompat.getLongVersionCode(info),
    versionName = info.versionName,
    signers = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures).orEmpty().map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
    }.toSet(),
)
