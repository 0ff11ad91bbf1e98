package com.mironix.android

import androidx.compose.runtime.Composable

// Re-runs the market map content with the arguments it was first composed with.
internal class MarketMapContentLambda(
    private val places: List<MarketOption>,
    private val initialPlace: String,
    private val initialAddress: String,
    private val picking: Boolean,
    private val place: String,
    private val onPick: (String) -> Unit,
    private val onPlace: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val options: List<MarketOption>,
    private val onPlaceChange: (String) -> Unit,
    private val index: Int,
    private val count: Int,
) {
    /**
     * Runs the fullest map version, MarketMapDialog, centred on the initial place.
     */
    @Composable
    operator fun invoke() {
        MarketMapDialog(
            emptyList(),
            places.firstOrNull { it.key == initialPlace }?.center.orEmpty(),
            place,
            picking,
            initialAddress,
            onPick,
            {},
            onDismiss,
            options,
            onPlaceChange,
        )
    }
}
