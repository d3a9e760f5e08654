package com.example.reuse.ui.home

// Maps a lazy list index to the key of the item at that index.
fun itemKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { key(items[it]) }
