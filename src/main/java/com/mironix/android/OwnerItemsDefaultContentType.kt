package com.mironix.android

/**
 * Returns null for every item, so all items share a single content type.
 */
internal object OwnerItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
