/*
 * Two Compose screens let the user walk the category tree. CategoryListScreen shows one parent's
 * children under a top bar. A leading row picks the whole parent through onSelectAll, and a clear
 * action appears while the marketplace store holds a selected category. CategoryPickerFlow does
 * the same walk inside a modal bottom sheet, keeping a stack of opened nodes in remembered state.
 * That stack drives the header, the back button and the listed rows.
 */
package com.example.reuse.ui.category

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.CategoryNode
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.components.AeroBackground

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryListScreen(
    parent: CategoryNode,
    onBack: () -> Unit,
    onOpenChild: (CategoryNode) -> Unit,
    onSelectAll: () -> Unit,
) {
    // The marketplace store comes from a composition local and is read here only for the
    // clear-filter action in the top bar.
    val store = LocalMarketplaceStore.current
    // Reads the current language; the value itself is not used.
    LocalizationStore.language
    // The parent's localized name is computed once and reused for both the top bar title and the
    // leading select-all row.
    val title = CategoryL10n.nodeName(parent)

    Box(Modifier.fillMaxSize()) {
        // Box draws its children in order, so the background lies beneath the column.
        AeroBackground()
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            TopAppBar(
                title = { Text(title, style = ReUseFont.title(17f)) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = CategoryBrowserScreenSlots.backIcon)
                },
                actions = {
                    if (store.selectedCategoryId != null) {
                        // This button shows only while a category filter is set, so clearing the
                        // filter also removes the button on the next recomposition.
                        TextButton(onClick = { store.clearCategoryFilter() }, content = CategoryBrowserScreenSlots.clearFilterLabel)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )

            LazyColumn {
                item {
                    // Every "%s" in the translated template is replaced by the parent name. For
                    // example, a template "All in %s" with parent name "Bikes" gives "All in
                    // Bikes".
                    Text(
                        text = LocalizationStore.t("category.allIn").replace("%s", title),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onSelectAll)
                            .padding(16.dp),
                        color = ReUseThemeTokens.greenDark,
                        style = ReUseFont.title(15f)
                    )
                    // The divider starts 16 dp in, matching the padding of the text above it.
                    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = Color.Black.copy(alpha = 0.15f))
                }

                // The child rows come after the select-all row and receive the same onOpenChild
                // callback the caller supplied.
                CategoryListScreenItem(items = parent.children, onOpenChild = onOpenChild)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryPickerFlow(
    selectedCategoryId: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The stack of opened nodes starts empty, meaning the root level, and survives recompositions
    // for as long as the sheet stays composed.
    val path = remember { mutableStateOf<List<CategoryNode>>(emptyList()) }
    // currentNode is null at the root and otherwise is the most recently opened node.
    val currentNode = path.value.lastOrNull()
    // Reads the current language; the value itself is not used.
    LocalizationStore.language

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Box {
            AeroBackground()
            Column(Modifier.padding(bottom = 24.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // At the root this button closes the sheet. Deeper, it pops one level: a path
                    // of [A, B] becomes [A], so A's children are listed again.
                    TextButton(onClick = {
                        if (path.value.isEmpty()) onDismiss() else path.value = path.value.dropLast(1)
                    }) {
                        // The label follows the same empty check, so it reads as cancel exactly
                        // when pressing it dismisses.
                        Text(if (path.value.isEmpty()) LocalizationStore.t("common.cancel") else LocalizationStore.t("common.back"))
                    }
                    // The header shows the open node's name, or a choose-category prompt at the
                    // root.
                    Text(
                        currentNode?.let { CategoryL10n.nodeName(it) } ?: LocalizationStore.t("filter.chooseCategory"),
                        modifier = Modifier.weight(1f),
                        style = ReUseFont.title(17f)
                    )
                }

                LazyColumn {
                    // The "select this" row appears only once a node has been opened, and offers
                    // that node itself; the root level lists no such row.
                    currentNode?.let { node ->
                        item {
                            Text(
                                text = LocalizationStore.t("category.selectThis").replace("%s", CategoryL10n.nodeName(node)),
                                modifier = Modifier.fillMaxWidth().clickable { onSelect(node.id) }.padding(16.dp),
                                color = ReUseThemeTokens.greenDark,
                                style = ReUseFont.title(15f)
                            )
                        }
                    }
                    // The root level lists CategoryCatalog.roots; any deeper level lists the open
                    // node's children. Each row receives the same path state that the back button
                    // pops.
                    items(currentNode?.children ?: CategoryCatalog.roots) { child ->
                        CategoryPickerItem(node = child, onSelect = onSelect, path = path)
                    }
                }
            }
        }
    }
}
