/*
 * Converts marketplace timestamp strings into Persian-calendar display text: marketplaceInstant
 * parses to an Instant, then marketplaceDateTime formats it, choosing the zone by instant.
 */
package com.mironix.android

import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.icu.util.ULocale
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date

private fun marketplaceInstant(value: String): Instant? {
  // Replaces the space after a leading date with T so ISO parsers accept forms like YYYY-MM-DD
  // hh:mm.
  val normalizedValue = value.trim().replaceFirst(Regex("^(\\d{4}-\\d{2}-\\d{2}) "), "$1T")
  if (normalizedValue.isBlank()) return null
  // Tries offset, then local date-time, then date-only forms, reading the last two as UTC; if all
  // fail, null.
  return runCatching { OffsetDateTime.parse(normalizedValue).toInstant() }.getOrNull()
    ?: runCatching { LocalDateTime.parse(normalizedValue).toInstant(ZoneOffset.UTC) }.getOrNull()
    ?: runCatching { LocalDate.parse(normalizedValue).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
}

fun marketplaceDateTime(value: String): String {
  // Blank or unparseable input gives an empty string.
  val instant = marketplaceInstant(value) ?: return ""
  val formatter = SimpleDateFormat("EEEE، d MMMM y، HH:mm", ULocale("fa_IR@calendar=persian;numbers=arabext"))
  // From this instant on, a fixed +03:30 offset is used instead of the zone's rules.
  val cutoverUtc = Instant.parse("2022-09-21T19:30:00Z")
  formatter.timeZone = if (instant >= cutoverUtc) {
    TimeZone.getTimeZone("GMT+03:30")
  } else {
    TimeZone.getTimeZone("Asia/Tehran")
  }
  // Inserts a zero-width non-joiner into that weekday name.
  return formatter.format(Date.from(instant)).replace("پنجشنبه", "پنج\u200cشنبه")
}
