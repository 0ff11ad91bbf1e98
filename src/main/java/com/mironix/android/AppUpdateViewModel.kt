/*
 * Checks for a newer release and exposes it to the UI as state, with a 24-hour snooze per version.
 * monitorUpdates repeatedly calls checkForUpdate. Each check fetches and validates a release and
 * keeps it only if it is newer than the installed one. showLatest then publishes it unless a
 * stored dismissal still covers that version code, and remindLater writes that dismissal.
 */
package com.mironix.android

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdateViewModel internal constructor(
    application: Application,
    private val prefs: SharedPreferences,
    private val installedCode: Long,
    private val now: () -> Long,
    private val fetchRelease: suspend () -> AppRelease
) : AndroidViewModel(application) {
    constructor(application: Application) : this(
        application = application,
        prefs = application.getSharedPreferences("app_updates", Application.MODE_PRIVATE),
        installedCode = BuildConfig.VERSION_CODE.toLong(),
        now = System::currentTimeMillis,
        fetchRelease = AppReleaseClient::latest
    )
    /**
     * Stays true while a fetch runs, so a call that overlaps it returns early instead of fetching
     * twice.
     */
    private var checking = false
    private var latest: AppRelease? = null
    private var nextCheckAt = 0L
    private val _available = MutableStateFlow<AppRelease?>(null)
    val available: StateFlow<AppRelease?> = _available.asStateFlow()

    private val _latestRelease = MutableStateFlow<AppRelease?>(null)
    internal val latestRelease: StateFlow<AppRelease?> = _latestRelease.asStateFlow()

    // Forces the first check, then polls on the regular interval until the caller is cancelled.
    suspend fun monitorUpdates() {
        var force = true
        while (coroutineContext.isActive) {
            // Joining makes the delay count from the end of each check, not its start.
            checkForUpdate(force).join()
            force = false
            delay(CHECK_INTERVAL_MS)
        }
    }

    fun checkForUpdate(force: Boolean = false) = viewModelScope.launch {
        showLatest()
        // showLatest runs even when the check is skipped, so a snooze that has just expired brings
        // the offer back at once.
        if (checking || !force && now() < nextCheckAt) return@launch
        checking = true
        // Set before fetching, so a failed fetch waits one minute. A successful fetch replaces
        // this with the 10-second interval.
        nextCheckAt = now() + TimeUnit.MINUTES.toMillis(1)
        try {
            val release = fetchRelease()
            // Invalid metadata throws IllegalStateException, which the generic catch handles like
            // a fetch error.
            check(release.isValid()) { "Invalid release metadata" }
            _latestRelease.value = release
            // Only treat it as an update if the release is actually newer than what's installed.
            latest = if (release.versionCode <= installedCode) null else release
            nextCheckAt = now() + CHECK_INTERVAL_MS
            showLatest()
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the scope still ends the coroutine.
            throw error
        } catch (error: Exception) {
            // Best-effort background check: a failure just means we can't tell
            // whether an update exists, so we show nothing this cycle and try again later.
        } finally {
            checking = false
        }
    }

    fun remindLater() {
        val release = _available.value ?: return
        // The snooze covers only this version code, so a newer one appears on the next showLatest.
        prefs.edit()
            .putLong("dismissedVersion", release.versionCode)
            .putLong("dismissedUntil", now() + TimeUnit.HOURS.toMillis(24))
            .apply()
        _available.value = null
    }

    private fun showLatest() {
        // If version 42 is dismissed at time t, it stays hidden until t + 86,400,000 ms. Version
        // 43 would still be shown.
        _available.value = latest?.takeUnless { latest ->
            prefs.getLong("dismissedVersion", 0) == latest.versionCode && now() < prefs.getLong("dismissedUntil", 0)
        }
    }

    private companion object {
        const val CHECK_INTERVAL_MS = 10_000L
    }
}
