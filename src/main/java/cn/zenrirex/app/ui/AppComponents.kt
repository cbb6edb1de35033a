/*
 * Shared Compose building blocks for the app's pages. AppPage is the page frame, PageTitle the
 * header row and AppCard the grouped block, alongside the primary button, detail and menu rows,
 * and the empty and error states. All colors come from QColors, so screens built from these pieces
 * share one palette. Screens put their content straight into AppPage's spaced column and cards.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A full-size page column inside the system bars. */
@Composable
fun AppPage(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The background comes before safeDrawingPadding, so the color
    // fills behind the system bars while the content is inset; the 18/10 dp padding is then added
    // inside that inset.
    Column(
        Modifier.fillMaxSize().background(QColors.Background).safeDrawingPadding().padding(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/** Title row: back (when given), the title, then any trailing actions. */
@Composable
fun PageTitle(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The back button appears only when onBack is non-null; screens without back just start
        // with the title.
        if (onBack != null) TextButton(onClick = onBack, content = backLabel)
        // weight(1f) makes the title take all free width, which pushes actions to the right edge.
        Text(title, Modifier.weight(1f), color = QColors.Text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        actions()
    }
}

@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is added after it. A clickable passed in,
    // as the guest screen does, still applies, and cards always span the full width.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = QColors.Paper, contentColor = QColors.Text),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // Text is drawn in QColors.Paper on QColors.Primary. When disabled, Material's disabled colors
    // take over.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = QColors.Primary, contentColor = QColors.Paper),
    ) { Text(text) }
}

@Composable
fun EmptyState(title: String, message: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = QColors.Text, fontWeight = FontWeight.Bold)
        Text(message, color = QColors.Secondary, textAlign = TextAlign.Center)
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    // The message is shown in the danger color with a retry button below it; onRetry usually
    // reruns the failed load.
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(message, color = QColors.Danger, textAlign = TextAlign.Center)
        TextButton(onClick = onRetry) { Text("重试") }
    }
}

@Composable
fun DetailRow(label: String, value: String) {
    // The label takes the remaining width, which keeps the value right-aligned at the end of the
    // row.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = QColors.Secondary)
        Text(value, color = QColors.Text, textAlign = TextAlign.End)
    }
}

@Composable
fun Feature(title: String, description: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(title, color = QColors.Text, fontWeight = FontWeight.SemiBold)
        Text(description, color = QColors.Secondary, fontSize = 13.sp)
    }
}

@Composable
fun MenuRow(title: String, action: () -> Unit) {
    // The title takes the free width, so the chevron always sits at the right edge of the
    // full-width button.
    TextButton(onClick = action, modifier = Modifier.fillMaxWidth()) {
        Text(title, Modifier.weight(1f), color = QColors.Text)
        Text("›", color = QColors.Secondary, fontSize = 20.sp)
    }
}

@Composable
fun ScanGlyph() = ComposableSingletons.TeamMoreContent.scanIcon()

@Composable
fun MoreGlyph() = ComposableSingletons.TeamMoreContent.menuIcon()
