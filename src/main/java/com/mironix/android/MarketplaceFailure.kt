/*
 * IOException carrying a numeric status alongside the failure message.
 */
package com.mironix.android

import java.io.IOException

class MarketplaceFailure(
  val status: Int,
  message: String,
) : IOException(message)
