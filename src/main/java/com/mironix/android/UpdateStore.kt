/*
 * Contract for storing an update file: restore a previous download, download and verify a release,
 * cancel, or discard.
 */
package com.mironix.android

import java.io.File

internal interface UpdateStore {
    suspend fun restore(): DownloadedUpdate?
    suspend fun download(release: AppRelease, progress: (Long) -> Unit, verifying: () -> Unit): File
    suspend fun verifiedFile(release: AppRelease): File?
    fun cancel()
    suspend fun discard()
}
