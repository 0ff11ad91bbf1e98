package com.mironix.android

import java.net.URI

class WebLocationAccess(
    private val currentUrl: () -> String?,
    private val hasLocationPermission: () -> Boolean,
    private val requestPermissions: () -> Unit
) {
    private data class Pending(val origin: String, val callback: (String, Boolean, Boolean) -> Unit)
    private var pending: Pending? = null
    /**
     * Set while a system permission request is outstanding, so a newer prompt only replaces the
     * pending entry instead of asking again.
     */
    private var requesting = false

    fun showPrompt(origin: String, callback: (String, Boolean, Boolean) -> Unit) {
        if (!trusted(origin, currentUrl())) return callback(origin, false, false)
        // Any earlier pending prompt is denied first, so only the newest one waits.
        cancel()
        if (hasLocationPermission()) return callback(origin, true, false)
        pending = Pending(origin, callback)
        if (requesting) return
        requesting = true
        // If launching the request throws, the result path runs at once and allows only if
        // permission is already held.
        try { requestPermissions() } catch (_: Exception) { permissionResult() }
    }

    fun permissionResult() {
        requesting = false
        val current = pending ?: return
        pending = null
        // Trust is checked again because the page may have changed while the request was open.
        current.callback(current.origin, hasLocationPermission() && trusted(current.origin, currentUrl()), false)
    }

    fun cancel() {
        val current = pending
        pending = null
        current?.callback?.invoke(current.origin, false, false)
    }

    companion object {
        // The origin must be a bare internal origin on the same host and effective port as the current page.
        internal fun trusted(origin: String, pageUrl: String?): Boolean = runCatching {
            if (!NavigationPolicy.internal(origin) || !NavigationPolicy.internal(pageUrl)) return false
            val left = URI(origin); val right = URI(pageUrl!!)
            left.rawPath in listOf("", "/") && left.rawQuery == null && left.rawFragment == null &&
                left.host == right.host &&
                (if (left.port == -1) 443 else left.port) == (if (right.port == -1) 443 else right.port)
        }.getOrDefault(false)
    }
}
