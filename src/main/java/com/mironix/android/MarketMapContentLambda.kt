package com.mironix.android

import androidx.compose.runtime.Composer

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
) : Function2<Composer?, Int?, Unit> {
    /**
     * Arguments go in the exact order of recomposeMarketMapContent's parameters. Several share a
     * type (Strings, String callbacks), so a swap would still compile but pass the wrong values.
     */
    override fun invoke(composer: Composer?, changed: Int?) {
        recomposeMarketMapContent(
            places,
            initialPlace,
            initialAddress,
            picking,
            place,
            onPick,
            onPlace,
            onDismiss,
            options,
            onPlaceChange,
            index,
            count,
            composer,
            changed,
        )
    }
}
