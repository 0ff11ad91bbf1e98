/*
 * Decides which URLs stay inside the app and which may leave it, and picks the first page to load.
 */
package com.mironix.android

import android.net.Uri
import java.net.URI

object NavigationPolicy {
    const val HOME = "https://marketplace.example/"

    fun internal(url: String?): Boolean = runCatching {
        val uri = URI(url.orEmpty())
        uri.scheme == "https" && uri.host in setOf("marketplace.example", "www.marketplace.example") &&
            uri.rawUserInfo == null && (uri.port == -1 || uri.port == 443)
    }.getOrDefault(false)

    /**
     * Non-web schemes pass on their scheme alone, while http and https also need a host and no
     * user info.
     */
    fun external(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme in setOf("https", "http", "mailto", "tel", "sms", "geo") &&
            (uri.scheme !in setOf("https", "http") || (uri.host != null && uri.rawUserInfo == null))
    }.getOrDefault(false)

    fun launchUrl(link: String?): String {
        if (internal(link)) return link!!
        // Otherwise uses the url query parameter if it is internal, and HOME if it is not.
        return runCatching {
            Uri.parse(link).getQueryParameter("url")?.takeIf(::internal) ?: HOME
        }.getOrDefault(HOME)
    }
}
