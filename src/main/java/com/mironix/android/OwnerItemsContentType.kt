package com.mironix.android

internal class OwnerItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Maps a list index to the content type of that item; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
