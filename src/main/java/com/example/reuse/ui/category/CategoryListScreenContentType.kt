/*
 * Turns a per-item content-type lambda into an index lookup by reading the CategoryNode at that
 * index.
 */
package com.example.reuse.ui.category

import com.example.reuse.model.CategoryNode

internal class CategoryListScreenContentType(
    private val items: List<CategoryNode>,
    private val contentType: (item: Any) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
