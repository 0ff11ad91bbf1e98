/*
 * Stages of the update flow, from restoring saved state through download and verification to ready
 * or failed.
 */
package com.mironix.android

internal enum class UpdatePhase { RESTORING, IDLE, CHECKING, DOWNLOADING, VERIFYING, READY, FAILED }
