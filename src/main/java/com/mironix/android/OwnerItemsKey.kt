/*
 * Maps a list index to its item's key via the key function.
 */
package com.mironix.android

internal class OwnerItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
