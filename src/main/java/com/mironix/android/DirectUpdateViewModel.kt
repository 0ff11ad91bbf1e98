package com.mironix.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the APK download so it outlives the composables that show it.
 */
internal class DirectUpdateViewModel(
    application: Application,
    private val store: UpdateStore,
    private val fetch: suspend () -> AppRelease,
    private val installedCode: Long,
) : AndroidViewModel(application) {

    constructor(application: Application) : this(
        application = application,
        store = ApkUpdateStore(application),
        fetch = AppReleaseClient::latest,
        installedCode = BuildConfig.VERSION_CODE.toLong(),
    )

    private val _state = MutableStateFlow(DirectUpdateState())
    internal val state: StateFlow<DirectUpdateState> = _state.asStateFlow()

    /**
     * Picks up a download left behind by an earlier process, if it is newer
     * than the installed app.
     */
    private val restoration: Job =
        viewModelScope.launch {
            val restored = store.restore()
            // An equal version code is the installed app itself, so only a strictly higher one is
            // kept.
            if (restored != null && restored.release.versionCode > installedCode) {
                _state.value = DirectUpdateState(
                    phase = UpdatePhase.READY,
                    release = restored.release,
                )
            } else {
                // Nothing newer than the installed app is worth keeping.
                store.discard()
                _state.value = DirectUpdateState(phase = UpdatePhase.IDLE)
            }
        }

    private var operation: Job? = null

    /**
     * Identifies the operation currently allowed to write progress.
     *
     * Bumping it turns any late callback from a superseded operation into a
     * no-op, so it can never overwrite a newer phase.
     */
    @Volatile
    private var generation = 0L

    /** Starts a download if one is not already running. Safe under double
     *  taps. */
    fun download() {
        val active = operation
        if (active?.isActive == true) return

        // The attempt number is taken before launching, so the callbacks below can tell whether a
        // later cancel or download has superseded them.
        val attempt = ++generation
        operation =
            viewModelScope.launch {
                try {
                    // Waiting for restoration keeps the restore result from landing after CHECKING
                    // and overwriting it.
                    restoration.join()
                    _state.value = DirectUpdateState(phase = UpdatePhase.CHECKING)

                    val latest = fetch()
                    if (!canDownload(latest)) {
                        throw UpdateFailure("Update details are unavailable. Please try again.")
                    }
                    // The installed app is already current, so the check ends quietly in idle.
                    if (latest.versionCode <= installedCode) {
                        _state.value = DirectUpdateState(phase = UpdatePhase.IDLE)
                        return@launch
                    }

                    _state.value = DirectUpdateState(
                        phase = UpdatePhase.DOWNLOADING,
                        release = latest,
                    )
                    store.download(
                        latest,
                        progress = { received ->
                            // Checked and written under the same lock as cancelDownload, so a
                            // cancel can't land between the check and the write.
                            synchronized(this@DirectUpdateViewModel) {
                                val previous = _state.value
                                if (generation != attempt) return@download
                                // Skip recompositions whenever the whole
                                // percentage has not advanced.
                                val size = latest.sizeBytes!!
                                if (received * 100 / size != previous.received * 100 / size) {
                                    // Progress is written only when the whole percentage changes. With
                                    // 1,000,000 bytes, going from 9,999 to 10,000 moves from 0% to 1%
                                    // and is written, while 10,001 is not.
                                    _state.value = previous.copy(received = received)
                                }
                            }
                        },
                        verifying = {
                            synchronized(this@DirectUpdateViewModel) {
                                if (generation == attempt) {
                                    _state.value = _state.value.copy(phase = UpdatePhase.VERIFYING)
                                }
                            }
                        },
                    )
                    _state.value = DirectUpdateState(
                        phase = UpdatePhase.READY,
                        release = latest,
                    )
                } catch (cancelled: CancellationException) {
                    // Cancellation must propagate rather than count as a failure.
                    throw cancelled
                } catch (failure: Exception) {
                    // A failure thrown after cancellation must not set FAILED over the IDLE state
                    // that cancelDownload already wrote.
                    currentCoroutineContext().ensureActive()
                    _state.value = _state.value.copy(
                        phase = UpdatePhase.FAILED,
                        error = if (failure is UpdateFailure) {
                            failure.message
                        } else {
                            "Couldn't download the update. Check your connection and try again."
                        },
                    )
                }
            }
    }

    /** Stops the running download and returns to idle. */
    fun cancelDownload() = synchronized(this) {
        // The generation is bumped first so any progress or verifying callback still running is
        // dropped.
        ++generation
        operation?.cancel()
        store.cancel()
        // Idle is shown at once rather than after the cancelled job has finished.
        _state.value = DirectUpdateState(phase = UpdatePhase.IDLE)
    }

    /**
     * Removes the downloaded update.
     *
     * It runs on the viewmodel's own scope, never a composition's, so leaving
     * the screen does not abort it. Discarding while another operation is
     * still running is declined rather than racing it.
     */
    fun discard() {
        // A running discard also occupies the operation, so download() is declined until it
        // finishes.
        if (operation?.isActive == true) return
        operation = viewModelScope.launch {
            // Waiting here keeps a late restore from marking the discarded file READY again.
            restoration.join()
            store.discard()
            _state.value = DirectUpdateState(phase = UpdatePhase.IDLE)
        }
    }

    /**
     * Returns a file that may be installed, re-verifying it first.
     *
     * The phase is re-read after verification to catch a change made while
     * the verifying read was running.
     */
    internal suspend fun fileForInstall(latestRelease: () -> AppRelease? = { null }): File? {
        // Waiting here ensures the phase is no longer RESTORING when it is read.
        restoration.join()

        val initial = updateBannerState(_state.value, latestRelease())
        if (initial.phase != UpdatePhase.READY) return null

        val release = initial.release ?: return null
        return try {
            val file = store.verifiedFile(release)

            // Recheck: `verifiedFile` can take a while, so the state may have
            // changed meanwhile.
            val current = updateBannerState(_state.value, latestRelease())
            // Both the phase and the release must still match, or a newer download could be
            // installed under the old check.
            if (current.phase == UpdatePhase.READY && current.release == release) {
                file
            } else {
                null
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // The release is kept so the failed state still names what couldn't be verified.
            _state.value = DirectUpdateState(
                phase = UpdatePhase.FAILED,
                release = release,
                error = "This update couldn't be verified. Please download it again.",
            )
            null
        }
    }

    /**
     * Replaces the last failure message without touching the phase, so an
     * install failure does not turn into a download failure.
     */
    internal fun installationNotice(message: String) {
        _state.value = _state.value.copy(error = message)
    }

    override fun onCleared() {
        store.cancel()
        super.onCleared()
    }
}
