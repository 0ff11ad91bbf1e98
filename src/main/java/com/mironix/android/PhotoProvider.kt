/*
 * Subclasses FileProvider without changes, giving the app its own provider class.
 */
package com.mironix.android

import androidx.core.content.FileProvider

class PhotoProvider : FileProvider()
