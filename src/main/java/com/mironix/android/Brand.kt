/*
 * Fixed brand constants; tr always returns the Persian text because persian is true.
 */
package com.mironix.android

object Brand {
    const val persian = true
    const val name = "فانزی"
    const val agent = "MironixNativeAndroid"
    const val defaultPlace = "tehran"
    const val center = "35.67,51.40"
}

fun tr(en: String, fa: String): String = if (Brand.persian) fa else en
