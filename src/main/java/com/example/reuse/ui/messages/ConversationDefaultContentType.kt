package com.example.reuse.ui.messages

// Default content type for conversation items: none.
internal class ConversationDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every conversation means all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
