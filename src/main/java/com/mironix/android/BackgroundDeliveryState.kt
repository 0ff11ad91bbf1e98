/*
 * Immutable value holding the restricted, unrestricted and power-save flags.
 */
package com.mironix.android

data class BackgroundDeliveryState(val restricted: Boolean, val unrestricted: Boolean, val powerSave: Boolean)
