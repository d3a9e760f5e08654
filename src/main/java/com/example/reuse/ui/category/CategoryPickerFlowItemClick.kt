package com.example.reuse.ui.category

import androidx.compose.runtime.MutableState
import com.example.reuse.model.CategoryNode

/**
 * A leaf reports its id; any other node is pushed onto the path, so its children are shown.
 */
internal class CategoryPickerFlowItemClick(
    private val node: CategoryNode,
    private val stack: MutableState<List<CategoryNode>>,
    private val onSelect: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A new list is assigned, so the state change is seen. A leaf never changes the stack.
        if (node.isLeaf) onSelect(node.id) else stack.value = stack.value + node
    }
}
