/*
 * IOException subtype that carries only a message, marking update-related errors.
 */
package com.mironix.android

import java.io.IOException

internal class UpdateFailure(message: String) : IOException(message)
