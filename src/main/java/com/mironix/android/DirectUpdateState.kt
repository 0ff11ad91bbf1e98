package com.mironix.android

/**
 * Everything the banner needs to draw the state of the download.
 */
internal data class DirectUpdateState(
    val phase: UpdatePhase = UpdatePhase.RESTORING,
    val release: AppRelease? = null,
    /** Bytes received so far. */
    val received: Long = 0,
    val error: String? = null,
)
