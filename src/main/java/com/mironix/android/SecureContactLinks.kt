/*
 * Builds marketplace contact-form URLs and opens them in the device's default browser.
 * openSecureContactForm resolves the browser package before it builds the URL. A bad kind or id
 * therefore throws from secureContactUrl only after a browser has been found.
 */
package com.mironix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import okhttp3.HttpUrl.Companion.toHttpUrl

fun secureContactUrl(kind: String, id: Long, origin: String = NavigationPolicy.HOME): String {
    require(kind in setOf("support", "seller", "report"))
    val builder = origin.toHttpUrl().newBuilder()
    if (kind == "support") return builder.encodedPath("/contactus").build().toString()
    // This check runs after the support return, so support ignores id. For example, kind report
    // with id 42 gives /products/42/contact?mode=report, and seller gives mode=contact.
    require(id > 0)
    return builder.encodedPath("/products/$id/contact")
        .addQueryParameter("mode", if (kind == "report") "report" else "contact")
        .build()
        .toString()
}

fun openSecureContactForm(context: Context, kind: String, id: Long) {
    val browserQuery = Intent.makeMainSelectorActivity(
        Intent.ACTION_MAIN,
        Intent.CATEGORY_APP_BROWSER
    )
    // Open the form only in the user's default browser, never in this app or the system resolver
    @Suppress("DEPRECATION")
    val browserPackage = context.packageManager.resolveActivity(browserQuery, 0)?.activityInfo?.packageName
    if (browserPackage.isNullOrBlank() || browserPackage == context.packageName || browserPackage == "android") {
        throw ActivityNotFoundException("No default browser is available")
    }
    val web = Intent(Intent.ACTION_VIEW, Uri.parse(secureContactUrl(kind, id)))
        .setPackage(browserPackage)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // NEW_TASK lets a non-activity context start the browser.
    context.startActivity(web)
}
