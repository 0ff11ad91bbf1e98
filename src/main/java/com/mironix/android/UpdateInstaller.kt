/*
 * Builds the intents needed to install a downloaded update. allowed reports whether the app may
 * request package installs, and permissionIntent opens the settings screen that grants this.
 * installIntent exposes the single expected APK through a FileProvider URI for the system
 * installer.
 */
package com.mironix.android

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

internal object UpdateInstaller {
    fun allowed(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )

    fun installIntent(context: Context, file: File): Intent {
        // Only the app's own downloaded update file may be handed to the installer.
        val expected = File(context.filesDir, "app-updates/mironix.apk").canonicalFile
        // Comparing canonical paths makes paths that resolve elsewhere through ".." or links fail;
        // a mismatch throws IllegalArgumentException.
        require(file.canonicalFile == expected)
        // The authority is the package name plus ".updates" and must match a FileProvider declared
        // under that authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        // The read grant and ClipData pass URI access to the installer, and RETURN_RESULT asks it
        // to report the outcome.
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra("android.intent.extra.RETURN_RESULT", true)
            .apply { clipData = ClipData.newRawUri("Mironix update", uri) }
    }
}
