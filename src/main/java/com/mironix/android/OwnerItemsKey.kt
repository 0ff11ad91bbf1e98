package com.mironix.android

internal class OwnerItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Maps a list index to the key of the item at that index; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
