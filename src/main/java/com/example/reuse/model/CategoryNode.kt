/*
 * Category tree node: a node with no children is a leaf, and a null symbol resolves to "tag".
 */
package com.example.reuse.model

data class CategoryNode(
    val id: String,
    var name: String,
    var symbol: String? = null,
    var children: List<CategoryNode> = emptyList(),
) {
    val isLeaf: Boolean get() = children.isEmpty()
    val resolvedSymbol: String get() = symbol ?: "tag"
}
