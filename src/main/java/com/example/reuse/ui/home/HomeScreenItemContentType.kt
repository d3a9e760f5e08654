package com.example.reuse.ui.home

// Maps a lazy list index to the content type of the item at that index.
fun itemContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { contentType(items[it]) }
