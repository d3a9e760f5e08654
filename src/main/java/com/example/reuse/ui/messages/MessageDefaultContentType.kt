package com.example.reuse.ui.messages

// Default content type for chat message items: none.
internal class MessageDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every message means all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
