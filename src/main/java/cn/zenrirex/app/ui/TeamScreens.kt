/*
 * Holds the team-related screens: the team list and switcher, team creation and renaming, the more
 * menu, and team management with leave and dissolve. It also has the members list with removal,
 * categories, accounting totals and the log list. Each screen reads from AppState.state and either
 * sends actions to an AppState method or navigates with a Screen value. Buttons that change data
 * are disabled while the store is busy, and NameField, the category palette and yuan are small
 * helpers shared across the screens.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.AppState
import cn.zenrirex.app.Screen
import cn.zenrirex.app.core.AppContract
import cn.zenrirex.app.core.Category
import cn.zenrirex.app.core.TeamMember
import java.math.BigDecimal
import java.time.Instant
import java.util.Locale

private val singletons = `ComposableSingletons$ZenrirexAppKt`

@Composable
fun TeamsScreen(store: AppState) {
    val state = store.state
    // Quick mode shows the switcher variant with a close action. Otherwise the page leads to the
    // personal centre.
    val quick = store.isQuickTeamSwitcher()
    val teams = state.teams
    AppPage {
        PageTitle(if (quick) "切换团队" else "我的团队") {
            if (quick) TextButton(onClick = CloseTeamSwitcherRef(store), content = singletons.closeButton)
            else TextButton(onClick = { store.navigate(Screen.PersonalCenter) }, content = singletons.personalCenterButton)
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The loading placeholder appears only while teams are not yet loaded and the account
            // is busy. Otherwise an empty list shows the no-teams placeholder. The team items
            // follow in both cases, and there are none when the list is empty.
            if (!state.teamsLoaded && state.accountBusy) item(content = singletons.loadingItem)
            else if (teams.isEmpty()) item(content = singletons.noTeamsItem)
            val item = TeamListItem(teams, state, store)
            // Items are keyed through teamId, so each row's state follows its team when the list
            // changes order.
            items(
                count = teams.size,
                key = ItemKeyMapper({ it.teamId }, teams),
                contentType = ItemContentTypeMapper(ItemNullKey, teams),
            ) { index -> item(this, index) }
        }
        state.accountError?.let { Text(it, color = QColors.Danger) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { store.navigate(Screen.CreateTeam) }, content = singletons.newButton)
            TextButton(onClick = { store.navigate(Screen.JoinByCode) }, content = singletons.joinByCodeButton)
            // Reload is disabled while an account request is running.
            TextButton(onClick = LoadTeamsRef(store), enabled = !state.accountBusy, content = singletons.reloadTeamsButton)
        }
    }
}

/** A name field limited to [limit] characters. */
@Composable
private fun NameField(label: String, value: String, limit: Int, onChange: (String) -> Unit) {
    // Input is cut to the first limit characters, so a long paste is truncated rather than
    // rejected. The counter shows value.length, which counts UTF-16 units.
    OutlinedTextField(
        value,
        { onChange(it.take(limit)) },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = { Text("${value.length}/$limit") },
        singleLine = true,
    )
}

@Composable
fun CreateTeamScreen(store: AppState) {
    val state = store.state
    // Starts empty each time the screen enters composition.
    var name by remember { mutableStateOf("") }
    AppPage {
        PageTitle("新建团队", { store.navigate(Screen.Teams) })
        AppCard { NameField("团队名称", name, AppContract.Limits.TEAM_NAME) { name = it } }
        // The name is trimmed on submit. A blank or whitespace-only name keeps the button
        // disabled.
        PrimaryButton("创建团队", { store.createTeam(name.trim()) }, name.isNotBlank() && !state.busy, Modifier.fillMaxWidth())
    }
}

@Composable
fun MoreScreen(store: AppState) {
    val menuRow = singletons.menuRow
    // The rows scroll inside the card on short screens.
    TeamMoreContent(store) { Column(Modifier.verticalScroll(rememberScrollState())) {
        menuRow("团队管理") { store.navigate(Screen.TeamManagement) }
        menuRow("团队成员") { store.loadMembers() }
        // Rows that open a list navigate first and then ask the store to load its data. The other
        // rows call a single store method.
        menuRow("分类管理") { store.navigate(Screen.Categories); store.loadCategories() }
        menuRow("记账统计") { store.loadAccounting() }
        menuRow("团队日志") { store.loadLogs() }
        menuRow("邀请成员") { store.createInvitation() }
        menuRow("消息中心") { store.navigate(Screen.Notifications); store.loadNotifications() }
        menuRow("行程列表") { store.navigate(Screen.ScheduleList); store.loadMonthSchedules() }
        menuRow("个人中心") { store.navigate(Screen.PersonalCenter) }
    } }
}

@Composable
fun TeamManagementScreen(store: AppState) {
    val state = store.state
    val team = state.currentTeam
    // null: no dialog; true: dissolve; false: leave.
    var confirmDissolve by remember { mutableStateOf<Boolean?>(null) }
    AppPage {
        PageTitle("团队管理", { store.navigate(Screen.More) })
        // The management content scrolls in its own column, which takes the height left under the
        // title.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AppCard {
            // With no current team the rows show empty text and 0 members.
            DetailRow("团队名称", team?.name.orEmpty())
            DetailRow("我的身份", team?.role?.label.orEmpty())
            DetailRow("成员人数", "${team?.memberCount ?: 0}人")
        }
        AppCard {
            // Each action row and button is shown only when the matching permission flag on the
            // current team is true.
            if (team?.canRename == true) MenuRow("修改团队名称") { store.navigate(Screen.RenameTeam) }
            MenuRow("成员管理") { store.loadMembers() }
            if (team?.canInvite == true) MenuRow("邀请成员") { store.createInvitation() }
        }
        if (team?.canLeave == true) TextButton(onClick = { confirmDissolve = false }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy, content = singletons.`lambda$-1812092693`)
        if (team?.canDissolve == true) TextButton(onClick = { confirmDissolve = true }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy, content = singletons.`lambda$-492922377`)
        }
    }
    // The dialog's title and confirm label follow the chosen mode. Confirming clears the mode
    // before calling dissolveTeam or leaveTeam, so the dialog closes at once.
    confirmDissolve?.let { dissolve ->
        AlertDialog(
            onDismissRequest = { confirmDissolve = null },
            title = { Text(if (dissolve) "确认解散团队？" else "确认退出团队？") },
            text = singletons.`lambda$-1043747820`,
            dismissButton = { TextButton(onClick = { confirmDissolve = null }, content = singletons.`lambda$439944334`) },
            confirmButton = {
                TextButton(onClick = { confirmDissolve = null; if (dissolve) store.dissolveTeam() else store.leaveTeam() }) {
                    Text(if (dissolve) "解散" else "退出", color = QColors.Danger)
                }
            },
        )
    }
}

@Composable
fun RenameTeamScreen(store: AppState) {
    val state = store.state
    // Seeded once with the current name. Later changes to the team name do not reset what the user
    // has typed.
    var name by remember { mutableStateOf(state.currentTeam?.name.orEmpty()) }
    AppPage {
        PageTitle("修改团队名称", { store.navigate(Screen.TeamManagement) })
        AppCard { NameField("团队名称", name, AppContract.Limits.TEAM_NAME) { name = it } }
        // The trimmed name is sent even when it is unchanged. Only a blank name disables the
        // button.
        PrimaryButton("保存", { store.renameTeam(name.trim()) }, name.isNotBlank() && !state.busy, Modifier.fillMaxWidth())
    }
}

@Composable
fun MembersScreen(store: AppState) {
    val state = store.state
    val members = state.members
    // Removal needs the team's canRemoveMembers flag. It is not offered on the user's own row, and
    // its button is disabled while the store is busy.
    val canRemove = state.currentTeam?.canRemoveMembers == true
    // The member chosen for removal. A non-null value opens the confirmation dialog.
    var removing by remember { mutableStateOf<TeamMember?>(null) }
    AppPage {
        PageTitle("团队成员", { store.navigate(Screen.TeamManagement) })
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                count = members.size,
                key = ItemKeyMapper({ it.memberKey }, members),
                contentType = ItemContentTypeMapper(ItemNullKey, members),
            ) { index ->
                val member = members[index]
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(member.nickname, fontWeight = FontWeight.Bold)
                                if (member.isSelf) Text("我", color = QColors.Primary)
                            }
                            // The joined instant as a date in the app's zone; other text as given.
                            val joined = runCatching { Instant.parse(member.joinedAt).atZone(ScheduleCalendarLayout.zone).toLocalDate().toString() }.getOrDefault(member.joinedAt)
                            Text("${member.role.label} · $joined 加入", color = QColors.Secondary, fontSize = 13.sp)
                        }
                        if (canRemove && !member.isSelf) TextButton(onClick = { removing = member }, enabled = !state.busy, content = singletons.`lambda$1354563864`)
                    }
                }
            }
        }
    }
    // The captured member's memberKey is used after the state is cleared, so the dialog closes
    // before removeMember runs.
    removing?.let { member ->
        AlertDialog(
            onDismissRequest = { removing = null },
            text = singletons.`lambda$134000819`,
            dismissButton = { TextButton(onClick = { removing = null }, content = singletons.`lambda$1690221177`) },
            title = singletons.`lambda$439635348`,
            confirmButton = { TextButton(onClick = { removing = null; store.removeMember(member.memberKey) }, content = singletons.`lambda$-1993477061`) },
        )
    }
}

/** Colours offered for a team's own categories. */
private val categoryColors = listOf("#2F7D62", "#2563EB", "#7C3AED", "#DB2777", "#0891B2", "#B45309", "#E87668", "#6B7280")

@Composable
fun CategoriesScreen(store: AppState) {
    val state = store.state
    // The team's own category being renamed / recoloured; null while creating a new one.
    var editing by remember { mutableStateOf<Category?>(null) }
    // Name and colour hold the form's input for both creating and editing.
    var name by remember { mutableStateOf("") }
    var color by remember { mutableStateOf(categoryColors.first()) }
    AppPage {
        PageTitle("分类管理", { store.navigate(Screen.More) })
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                AppCard {
                    Text(if (editing == null) "新建分类" else "编辑分类", fontWeight = FontWeight.Bold)
                    NameField("分类名称", name, AppContract.Limits.CATEGORY) { name = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The selected swatch gets a 3 dp border. A colour outside this palette,
                        // loaded from an existing category, highlights no swatch.
                        categoryColors.forEach { option ->
                            Box(
                                Modifier.size(28.dp).background(categoryColor(option), CircleShape)
                                    .border(if (option == color) 3.dp else 0.dp, QColors.Text, CircleShape)
                                    .clickable { color = option },
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Creates a category when editing is null and updates the chosen one
                        // otherwise. Right after the call, the form resets to create mode with an
                        // empty name and the first colour.
                        PrimaryButton(if (editing == null) "创建" else "保存", {
                            val target = editing
                            if (target == null) store.createCategory(name.trim(), color) else store.updateCategory(target.categoryId, name.trim(), color)
                            editing = null; name = ""; color = categoryColors.first()
                        }, name.isNotBlank() && !state.busy)
                        // Cancel only resets the form, and nothing is sent to the store.
                        if (editing != null) TextButton(onClick = { editing = null; name = ""; color = categoryColors.first() }, content = cancelLabel)
                    }
                }
            }
            // The team's own categories first, then the read-only system ones.
            items(state.categories.sortedBy { it.readOnly }, key = { it.categoryId }) { category ->
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(Modifier.size(12.dp).background(categoryColor(category.color), CircleShape))
                        Text(category.name, Modifier.weight(1f))
                        // System categories get a label instead of edit and delete buttons.
                        if (category.readOnly) {
                            Text("系统", color = QColors.Secondary, fontSize = 12.sp)
                        } else {
                            // Edit copies the category into the form. The change reaches the store
                            // only when save is pressed.
                            TextButton(onClick = { editing = category; name = category.name; color = category.color }, enabled = !state.busy) { Text("编辑") }
                            // Delete goes straight to the store, with no confirmation dialog.
                            TextButton(onClick = { store.deleteCategory(category.categoryId) }, enabled = !state.busy, content = deleteLabel)
                        }
                    }
                }
            }
        }
    }
}

/** Cents as yuan, e.g. 2000000 → "¥20,000.00". */
private fun yuan(cents: Long): String = String.format(Locale.ROOT, "¥%,.2f", BigDecimal.valueOf(cents, 2))

@Composable
fun AccountingScreen(store: AppState) {
    // The four figures are shown as the accounting summary holds them, formatted by yuan.
    val summary = store.state.accounting
    AppPage {
        PageTitle("记账统计", { store.navigate(Screen.More) })
        AppCard {
            // Net uses the same format, so a net of -150 cents reads ¥-1.50.
            DetailRow("收入", yuan(summary.incomeCents))
            DetailRow("支出", yuan(summary.expenseCents))
            DetailRow("净额", yuan(summary.netCents))
            DetailRow("记账行程", "${summary.recordCount}条")
        }
        Text("根据团队行程的记账信息汇总。", color = QColors.Secondary, fontSize = 13.sp)
    }
}

@Composable
fun LogsScreen(store: AppState) {
    // Newest first; ISO timestamps compare in time order.
    val logs = store.state.logs.sortedByDescending { it.createdAt }
    AppPage {
        PageTitle("团队日志", { store.navigate(Screen.More) })
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // An empty log list shows a placeholder item.
            if (logs.isEmpty()) item(content = singletons.`lambda$1570154779`)
            // Log items have no explicit key, so they are tracked by position.
            items(count = logs.size, contentType = ItemContentTypeMapper(LogItemKey, logs)) { index ->
                AppCard { LogEntryDetails(logs[index]) }
            }
        }
    }
}
