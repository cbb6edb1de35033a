/*
 * Supplies two top-bar icon buttons, one that opens the scanner on the shared AppState and one
 * that navigates to the More screen, and the More page itself. The page puts a title whose back
 * action returns Home above a card holding the menu rows the caller passes in.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import cn.zenrirex.app.AppState
import cn.zenrirex.app.Screen

@Composable
fun ScanIconButton(store: AppState) {
    IconButton(
        onClick = { store.openScanner() },
        modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "扫一扫" },
    ) { ScanGlyph() }
}

@Composable
fun MoreIconButton(store: AppState) {
    IconButton(
        onClick = { store.navigate(Screen.More) },
        modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "更多" },
    ) { MoreGlyph() }
}

@Composable
fun TeamMoreContent(
    store: AppState,
    menu: @Composable ColumnScope.() -> Unit,
) {
    AppPage {
        PageTitle("更多", { store.navigate(Screen.Home) })
        AppCard { menu() }
    }
}
