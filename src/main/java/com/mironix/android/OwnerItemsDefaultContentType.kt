/*
 * Content-type function returning null for every item, ignoring its value.
 */
package com.mironix.android

internal object OwnerItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
