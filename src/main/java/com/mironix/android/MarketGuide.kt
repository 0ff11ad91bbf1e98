/*
 * Holds one titled guide, found by key, with an intro and sections.
 */
package com.mironix.android

data class MarketGuide(
  val key: String,
  val title: String,
  val intro: String,
  val sections: List<MarketGuideSection>,
)
