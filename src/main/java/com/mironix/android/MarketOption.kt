package com.mironix.android

data class MarketOption(val key: String, val label: String, val center: String = "")
