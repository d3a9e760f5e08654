package com.example.reuse.ui.home

// Default content type for lazy list items: every item has none.
val nullContentType: (Any?) -> Any? = { null }
