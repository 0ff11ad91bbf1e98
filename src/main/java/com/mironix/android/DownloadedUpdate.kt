/*
 * Pairs an AppRelease with its downloaded File, with value equality from the data class.
 */
package com.mironix.android

import java.io.File

internal data class DownloadedUpdate(
    val release: AppRelease,
    val file: File
)
