/*
 * Looks up the item at an index, then returns contentType of it.
 */
package com.example.reuse.ui.messages

internal class MessageIndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
