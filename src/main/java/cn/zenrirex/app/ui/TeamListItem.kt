/*
 * Draws one row of a lazy team list. It reads the TeamSummary at the given index and shows it in
 * an AppCard. A click passes that team's id to AppState.selectTeam. The click's enabled flag reads
 * the UiState captured at construction.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import cn.zenrirex.app.AppState
import cn.zenrirex.app.UiState
import cn.zenrirex.app.core.TeamSummary

class TeamListItem(
    private val items: List<TeamSummary>,
    private val state: UiState,
    private val store: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val summary = items[index]

        // Selecting a team is disabled while an account or general operation is running
        AppCard(modifier = Modifier.clickable(enabled = !state.accountBusy && !state.busy) {
            store.selectTeam(summary.teamId)
        }) {
            Text(summary.name, fontWeight = FontWeight.Bold)
            // Joins the role label and the member count with a middle dot, so a count of 5 shows
            // as "<label> · 5人".
            Text("${summary.role.label} · ${summary.memberCount}人", color = QColors.Secondary)
        }
    }
}
