package com.mironix.android

/**
 * The download state as the banner shows it. A staged update stays installable only while the
 * release feed still names that same release (or has not answered yet); once the feed names
 * another release, the staged file is stale and the banner falls back to idle, where the feed's
 * release is offered for download.
 */
internal fun updateBannerState(state: DirectUpdateState, feedRelease: AppRelease?): DirectUpdateState =
    if (state.phase == UpdatePhase.READY && feedRelease != null && feedRelease != state.release) {
        DirectUpdateState(phase = UpdatePhase.IDLE)
    } else state
