/*
 * Holds one titled guide section made of an ordered list of paragraphs.
 */
package com.mironix.android

data class MarketGuideSection(
  val title: String,
  val paragraphs: List<String>,
)
