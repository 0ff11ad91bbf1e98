/*
 * Empty FileProvider subclass; all URI serving comes from FileProvider itself.
 */
package com.mironix.android

import androidx.core.content.FileProvider

internal class UpdateApkProvider : FileProvider()
