/*
 * Gives the key for an index by applying key to items[index].
 */
package com.example.reuse.ui.messages

internal class MessageIndexedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
