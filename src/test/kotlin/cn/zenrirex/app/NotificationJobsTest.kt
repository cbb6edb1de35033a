/*
 * Checks reminders and the message center: quota, opening a notice's schedule, notices for deleted
 * schedules, notification links with and without a session, and push token registration.
 * teamWithDueReminder signs up, creates a team and saves a schedule starting now. Tests then open
 * the inbox through 我的 and 消息中心, follow notices by their 开始时 text, and compare the server's device
 * token list as push is turned on, changed and turned off.
 */
package cn.zenrirex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.zenrirex.app.notifications.HuaweiMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationJobsTest : AppTest() {
    /**
     * A getter, so it always reads the current test's server.
     */
    private val schedules get() = server.schedules

    /** Signs up, creates a team and saves a schedule starting now with the default reminder (at start). */
    private fun teamWithDueReminder(title: String = "晚场演出", medium: Boolean = false): String {
        val phone = signUp()
        tap("新建")
        type("团队名称", "乐队")
        tap("创建团队")
        tap("+")
        see("新建行程")
        rule.onNodeWithTag("form-title").performTextReplacement(title)
        // A longer settle gives the form time to react before the reminder level is changed or the
        // form is saved.
        settle(20)
        if (medium) rule.onNodeWithTag("reminder-expansion").performClick().also { tap("中提醒") }
        tap("保存")
        // The month label shows once saving has returned to the calendar.
        see("${java.time.LocalDate.now().monthValue}月", substring = true)
        return phone
    }

    @Test fun inboxShowsQuotaAndTheServersNoticeWhichOpensItsSchedule() {
        launch()
        teamWithDueReminder(medium = true)
        tap("我的")
        tap("消息中心")
        see("免费剩余499/500次")
        tap("开始时", substring = true)
        see("行程详情")
        see("晚场演出")
        // Editing from the notice and reopening it shows the new title, so the notice opens the
        // live schedule.
        rule.onNodeWithTag("form-title").performTextReplacement("晚场演出加场")
        settle() // a frame passes before the tap, as for a person
        tap("保存")
        see("消息中心")
        tap("开始时", substring = true)
        see("晚场演出加场")
    }

    @Test fun aNoticeWhoseScheduleWasDeletedShowsThatItIsNoLongerValid() {
        launch()
        teamWithDueReminder()
        tap("我的")
        tap("消息中心")
        tap("开始时", substring = true)
        tap("删除行程")
        // The second match is the confirm dialog's button.
        rule.onAllNodesWithText("删除行程")[1].performClick()
        see("消息中心")
        tap("开始时", substring = true)
        see("消息已失效或你已无权查看")
    }



    @Test fun notificationLinkOpensTheNoticeSignedInAndAfterLoginWhenSignedOut() {
        launch()
        val phone = teamWithDueReminder("婚礼主持")
        tap("我的")
        tap("消息中心")
        see("开始时", substring = true)
        // The link is built from the first notice's id.
        val link = "zenrirex://notification/" + appState.state.notifications.notices[0].id
        tap("返回")
        see("退出登录")
        deliver(link) // tapped while 我的 shows
        see("行程详情")
        see("婚礼主持")
        tap("返回")
        see("退出登录")
        tap("返回")
        see("今") // Home
        tap("我的")
        confirmSignOut()
        // Launching with the link while signed out leads to the notice once smsLogin completes.
        launch(link)
        smsLogin(phone)
        see("行程详情")
        see("婚礼主持")
    }

    @Test fun enablingAppPushRegistersTheHmsTokenAndSignOutUnregistersIt() {
        launch()
        signUp()
        tap("新建")
        type("团队名称", "乐队")
        tap("创建团队")
        tap("我的")
        tap("消息中心")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        tap("开启App通知")
        see("已允许接收App通知。")
        // Reads the token the messaging SDK stored in its preferences. The server must hold
        // exactly that token.
        val hms = app.getSharedPreferences("hms_instance_id", android.content.Context.MODE_PRIVATE)
        val token = hms.getString("000000000/HCM", null)
        assertEquals(listOf(token), schedules.deviceTokens())
        // A new token from the messaging service replaces the registered one on the server.
        org.robolectric.Robolectric.buildService(HuaweiMessagingService::class.java).create().get().onNewToken("ab".repeat(32))
        settle(20)
        assertEquals(listOf("ab".repeat(32)), schedules.deviceTokens())
        tap("返回")
        confirmSignOut()
        see("登录")
        settle(20)
        // Signing out removes the server's tokens and clears the SDK's local preferences.
        assertEquals(emptyList<String>(), schedules.deviceTokens())
        assertTrue(hms.all.isEmpty())
    }
}
