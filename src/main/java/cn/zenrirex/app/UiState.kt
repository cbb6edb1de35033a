/*
 * Holds the app's whole screen state as one immutable value: the current screen, busy and error
 * flags for each area, the signed-in session, team data, calendar position and invitation
 * progress. Every property has a default, so an instance built with no arguments shows the launch
 * screen with empty lists and nothing loaded. Updates produce new instances, for example through
 * the data class copy, and equals compares every property.
 */
package cn.zenrirex.app

import cn.zenrirex.app.core.AccountingSummary
import cn.zenrirex.app.core.AppContract
import cn.zenrirex.app.core.AuthSession
import cn.zenrirex.app.core.Category
import cn.zenrirex.app.core.InvitationDetail
import cn.zenrirex.app.core.Schedule
import cn.zenrirex.app.core.TeamInvitation
import cn.zenrirex.app.core.TeamLog
import cn.zenrirex.app.core.TeamMember
import cn.zenrirex.app.core.TeamSummary
import cn.zenrirex.app.notifications.NotificationState
import cn.zenrirex.app.ui.ScheduleCalendarLayout
import java.time.LocalDate
import java.time.YearMonth

/**
 * The date defaults call ScheduleCalendarLayout.today() again for each new instance that does not
 * pass them, while copy keeps the existing values. passwordConfigured starts as null, which is
 * separate from false. accounting starts with zero totals in CNY.
 */
data class UiState(
    val screen: Screen = Screen.Launch,
    val busy: Boolean = false,
    val message: String? = null,
    val accountBusy: Boolean = false,
    val teamsLoaded: Boolean = false,
    val accountError: String? = null,
    val passwordConfigured: Boolean? = null,
    val checkingPassword: Boolean = false,
    val session: AuthSession? = null,
    val teams: List<TeamSummary> = emptyList(),
    val currentTeam: TeamSummary? = null,
    val calendarTeamId: String? = null,
    val calendarMonth: String? = null,
    val homeMonth: YearMonth = YearMonth.from(ScheduleCalendarLayout.today()),
    val selectedDay: LocalDate = ScheduleCalendarLayout.today(),
    val listMonth: YearMonth = YearMonth.from(ScheduleCalendarLayout.today()),
    val calendarLoading: Boolean = false,
    val calendarLoaded: Boolean = false,
    val calendarError: String? = null,
    val pendingScheduleIds: Set<String> = emptySet(),
    val formSubmitting: Boolean = false,
    val formError: String? = null,
    val schedules: List<Schedule> = emptyList(),
    val categories: List<Category> = AppContract.systemCategories,
    val members: List<TeamMember> = emptyList(),
    val logs: List<TeamLog> = emptyList(),
    val accounting: AccountingSummary = AccountingSummary(0L, 0L, 0L, 0, "CNY"),
    val invitation: TeamInvitation? = null,
    val pendingToken: String? = null,
    val pendingInvitation: InvitationDetail? = null,
    val invitationBusy: Boolean = false,
    val invitationError: String? = null,
    val pendingAutoJoin: Boolean = false,
    val invitationCodeDetail: InvitationDetail? = null,
    val checkedInvitationCode: String? = null,
    val notifications: NotificationState = NotificationState(),
)
