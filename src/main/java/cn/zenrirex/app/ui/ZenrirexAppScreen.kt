/*
 * Picks the screen composable for the current Screen value in AppState and wraps the app in a
 * light Material 3 color scheme built from QColors. ZenrirexApp reads appState.state, draws
 * exactly one screen for state.screen, then draws a message dialog over it when state.message is
 * non-null. Every screen except the launch placeholder receives the AppState itself, so navigation
 * and messages go back through that shared object.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.AppState
import cn.zenrirex.app.Screen
import cn.zenrirex.app.core.AppContract

@Composable
fun ZenrirexTheme(content: @Composable () -> Unit) {
    // Maps the QColors palette onto Material roles; roles left out keep lightColorScheme's
    // defaults, and all content reads these colors through MaterialTheme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = QColors.Primary,
            onPrimary = QColors.Paper,
            primaryContainer = QColors.PrimarySoft,
            onPrimaryContainer = QColors.PrimaryDark,
            secondary = QColors.Secondary,
            tertiary = QColors.Coral,
            background = QColors.Background,
            onBackground = QColors.Text,
            surface = QColors.Paper,
            onSurface = QColors.Text,
            onSurfaceVariant = QColors.Secondary,
            outline = QColors.Divider,
            error = QColors.Danger,
        ),
        content = content,
    )
}

/** Shows the current screen; every Screen case is listed, so a new one fails to compile here. */
@Composable
fun ZenrirexApp(appState: AppState) {
    // The screen switch and the message dialog below both come from this one state value.
    val state = appState.state
    // The when binds screen so the cases that carry data (GuestSchedule, ScheduleDetail,
    // ScheduleForm) can pass their fields on.
    when (val screen = state.screen) {
        Screen.Launch -> LaunchScreen()
        Screen.Home -> HomeScreen(appState)
        Screen.Guest -> GuestScreen(appState)
        Screen.GuestCalendar -> GuestCalendarScreen(appState)
        is Screen.GuestSchedule -> GuestScheduleScreen(appState, screen.index)
        Screen.Scan -> ScanScreen(appState)
        // These four screens go to one composable, which receives only appState and the row
        // content, so any difference between them must come from the state it reads.
        Screen.Invitation, Screen.InvitationMethods, Screen.InvitationCode, Screen.InvitationShare ->
            TeamInvitationContent(appState, `ComposableSingletons$ZenrirexAppKt`.menuRow)
        Screen.InvitationLanding -> InvitationLandingContent(appState)
        Screen.Logs -> LogsScreen(appState)
        Screen.ScheduleList -> ScheduleListScreen(appState)
        is Screen.ScheduleDetail -> ScheduleFormContent(appState, screen.id, null, null)
        Screen.Categories -> CategoriesScreen(appState)
        Screen.Accounting -> AccountingScreen(appState)
        Screen.More -> MoreScreen(appState)
        Screen.Teams -> TeamsScreen(appState)
        Screen.CreateTeam -> CreateTeamScreen(appState)
        Screen.JoinByCode -> JoinByCodeContent(appState)
        Screen.Login -> LoginScreen(appState)
        Screen.Notifications -> ReminderInboxScreen(appState, `ComposableSingletons$ZenrirexAppKt`.inboxDetailRow)
        Screen.NotificationDetail -> NotificationDestinationScreen(appState)
        is Screen.ScheduleForm -> ScheduleFormContent(appState, screen.id, screen.initialDate, null)
        Screen.PersonalCenter -> PersonalCenterScreen(appState)
        Screen.TeamManagement -> TeamManagementScreen(appState)
        Screen.RenameTeam -> RenameTeamScreen(appState)
        Screen.Members -> MembersScreen(appState)
        Screen.Profile -> ProfileScreen(appState)
        Screen.PasswordSettings -> PasswordSettingsScreen(appState)
        // Terms and Privacy share LegalScreen and differ only in the terms flag.
        Screen.Terms -> LegalScreen(appState, terms = true)
        Screen.Privacy -> LegalScreen(appState, terms = false)
    }
    // The app's one message (results and failures) shows as a dialog until dismissed.
    state.message?.let { message ->
        AlertDialog(
            onDismissRequest = appState.dismissMessageReference(),
            confirmButton = { TextButton(onClick = appState.dismissMessageReference(), content = gotItLabel) },
            title = titleText,
            text = { Text(message) },
        )
    }
}

/** Shown while bootstrap() runs. */
@Composable
private fun LaunchScreen() {
    // Centers the app name above a spinner on the background color. It reads no state, so it stays
    // the same until the screen changes.
    Column(
        Modifier.fillMaxSize().background(QColors.Background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The name comes from AppContract, the same constant the rest of the app uses, rather than
        // from a resource.
        Text(AppContract.APP_NAME, color = QColors.Primary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        CircularProgressIndicator(Modifier.padding(top = 24.dp))
    }
}
