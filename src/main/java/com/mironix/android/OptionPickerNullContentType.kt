/*
 * A content-type function that returns null for every item it is given.
 */
package com.mironix.android

internal object OptionPickerNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
