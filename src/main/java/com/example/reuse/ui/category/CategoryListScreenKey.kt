/*
 * Maps a list index to the caller's key for the CategoryNode at that index.
 */
package com.example.reuse.ui.category

import com.example.reuse.model.CategoryNode

internal class CategoryListScreenKey(
    private val items: List<CategoryNode>,
    private val key: (item: Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
