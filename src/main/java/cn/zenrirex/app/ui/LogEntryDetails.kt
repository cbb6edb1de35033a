/*
 * Shows one team log entry inside a column: a bold heading, its creation time, and the reason code
 * only when it isn't blank.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import cn.zenrirex.app.core.TeamLog

@Composable
internal fun ColumnScope.LogEntryDetails(log: TeamLog) {
    // A blank summary falls back to the log type as the heading.
    Text(log.summary.ifBlank { log.type }, fontWeight = FontWeight.Bold)
    Text(log.createdAt, color = QColors.Secondary)
    if (log.reasonCode.isNotBlank()) Text(log.reasonCode, color = QColors.Secondary)
}
