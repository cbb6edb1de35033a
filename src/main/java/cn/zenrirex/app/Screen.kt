/*
 * Defines the closed set of app destinations as one sealed interface, so a `when` over Screen can
 * be checked as exhaustive. Destinations without arguments are singleton data objects, and
 * destinations that carry values are data classes compared by those values.
 */
package cn.zenrirex.app

import java.time.LocalDate

sealed interface Screen {
    data object Launch : Screen
    data object Home : Screen
    data object Guest : Screen
    data object GuestCalendar : Screen
    /**
     * Equal when their index is equal, so GuestSchedule(2) matches any other GuestSchedule(2).
     */
    data class GuestSchedule(val index: Int) : Screen
    data object Scan : Screen
    data object Invitation : Screen
    data object InvitationLanding : Screen
    data object InvitationCode : Screen
    data object InvitationShare : Screen
    data object InvitationMethods : Screen
    data object Logs : Screen
    data object ScheduleList : Screen
    data class ScheduleDetail(val id: String) : Screen
    data object Categories : Screen
    data object Accounting : Screen
    data object More : Screen
    data object Teams : Screen
    data object CreateTeam : Screen
    data object JoinByCode : Screen
    data object Login : Screen
    data object Notifications : Screen
    data object NotificationDetail : Screen
    /**
     * Both arguments default to null, so ScheduleForm() is a valid destination with neither id nor
     * date.
     */
    data class ScheduleForm(val id: String? = null, val initialDate: LocalDate? = null) : Screen
    data object PersonalCenter : Screen
    data object TeamManagement : Screen
    data object RenameTeam : Screen
    data object Members : Screen
    data object Profile : Screen
    data object PasswordSettings : Screen
    data object Terms : Screen
    data object Privacy : Screen
}
