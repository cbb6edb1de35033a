/*
 * Drives the app through Compose UI tests of the Home calendar, schedule cards, the schedule form
 * and the role-tag catalog. Each test starts in home() with a newly signed-up account that owns
 * one new team. The helpers build on one another: addSchedule taps +, replaces the title through
 * typeTitle, and calls save(). save() waits in ready() until the form-save node is enabled, then
 * clicks it. Every date the tests look for is computed from today. The last role test edits the
 * catalog directly through appState, so the open picker holds a stale revision.
 */
package cn.zenrirex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import cn.zenrirex.app.ui.ScheduleCalendarLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.YearMonth

class ScheduleJobsTest : AppTest() {
    /**
     * Read once per test instance, so a test that runs past midnight still compares against the
     * day it began.
     */
    private val today: LocalDate = ScheduleCalendarLayout.today()
    /**
     * The month value is not zero-padded: a month with monthValue 3 gives "<year>年3月".
     */
    private fun title(month: YearMonth) = "${month.year}年${month.monthValue}月"

    /** A new account with a new team, on Home. */
    private fun home() {
        launch()
        signUp()
        tap("新建")
        type("团队名称", "乐队")
        tap("创建团队")
        see("今")
    }

    /** Taps a day of the shown month in the grid (leading days are 22 or more, trailing ones 14 or less). */
    private fun tapDay(day: LocalDate) {
        // A day number can match twice in the grid. For a day of 22 or more, a leading cell from
        // the previous month may come first, so the last match is this month's. For a day of 14 or
        // less, a trailing cell may follow, so the first match is this month's.
        rule.onAllNodesWithText(day.dayOfMonth.toString()).let { if (day.dayOfMonth >= 22) it.onLast() else it[0] }.performClick()
        settle()
        // The day heading confirms the tap selected the intended day; it is written as month and
        // day without padding.
        see("${day.monthValue}月${day.dayOfMonth}日")
    }

    private fun tapLast(text: String) {
        node(text)
        // Used once a dialog is open, when its button has the same label as the one that opened
        // it; the last node with that text is the one pressed.
        press(rule.onAllNodesWithText(text).onLast())
    }

    /** Clicks by the node's click action: it also reaches buttons scrolled out of view. */
    private fun press(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    private fun typeTitle(text: String) {
        // Waiting for the form's title label makes sure the form is open before the field is
        // addressed by its tag.
        see("标题 *")
        // Replacement clears the old text, so retyping over 婚礼演出 leaves only the new title.
        rule.onNodeWithTag("form-title").performTextReplacement(text)
        settle()
    }

    /** Waits until the node is enabled (保存: the role picker reported ready). */
    private fun ready(node: () -> SemanticsNodeInteraction = { rule.onNodeWithTag("form-save") }) {
        // The deadline is 10 seconds of wall-clock time. On timeout, check throws with the current
        // screen text from shown() attached.
        val end = System.currentTimeMillis() + 10_000
        // runCatching turns the failed assertion into a retry instead of a test failure. The
        // lambda queries the node again on each round, so a node that appears late is still found.
        while (runCatching { node().assertIsEnabled() }.isFailure) {
            check(System.currentTimeMillis() < end) { "never enabled\n" + shown() }
            settle(1)
        }
    }

    private fun save() {
        // Without this wait the click could land on a disabled 保存, and the caller's next check
        // would time out.
        ready()
        rule.onNodeWithTag("form-save").performClick()
        settle()
    }

    private fun addSchedule(text: String) {
        tap("+")
        typeTitle(text)
        save()
        see("今")
    }

    @Test fun homeCalendarChangesMonthAndListsTheSelectedDaysSchedules() {
        home()
        val month = YearMonth.from(today)
        see(title(month))
        tap("›")
        see(title(month.plusMonths(1)))
        tap("‹")
        tap("‹")
        see(title(month.minusMonths(1)))
        tap("今")
        see(title(month))
        see("${today.monthValue}月${today.dayOfMonth}日")
        addSchedule("婚礼演出")
        // 完成 is an action on a schedule card, so seeing it shows the new schedule is listed under
        // the selected day.
        see("完成")
        addSchedule("彩排")
        addSchedule("晚宴")
        // Home shows before the reloaded month reaches the grid.
        until("+1 shown") { runCatching { rule.onNodeWithText("+1", useUnmergedTree = true).assertIsDisplayed() }.isSuccess }
        rule.onNodeWithText("+1", useUnmergedTree = true).assertIsDisplayed() // the third of the day, past the two lanes
        // Day 15 is used, or 14 when today is the 15th, so the chosen day always differs from
        // today. Neither falls in the leading range tapDay treats as ambiguous.
        tapDay(if (today.dayOfMonth == 15) today.withDayOfMonth(14) else today.withDayOfMonth(15))
        see("当天暂无行程")
        tapDay(today)
        see("完成")
        // has() checks once, with no wait, after see("完成") has already waited for the list.
        assertFalse(has("当天暂无行程"))
    }

    @Test fun cardCompletesRestoresAndDeletesAfterConfirm() {
        home()
        addSchedule("婚礼演出")
        // 完成 and 恢复 toggle the same card, so each one must bring back the other.
        tap("完成")
        see("恢复")
        tap("恢复")
        see("完成")
        tap("删除")
        see("确认删除这条行程？")
        tapLast("取消")
        // The dialog must be gone before the next tap("删除"), or that tap could match the dialog's
        // own 删除 button.
        until("delete dialog closed") { !has("确认删除这条行程？") }
        tap("删除")
        see("确认删除这条行程？")
        tapLast("删除")
        see("当天暂无行程")
    }

    @Test fun memberMayNotActOnAnotherAccountsSchedule() {
        home()
        addSchedule("婚礼演出")
        rule.onNodeWithContentDescription("更多").performClick()
        settle()
        tap("邀请成员")
        // A new team starts with all five invitation slots free.
        see("剩余名额：5 / 5")
        // The invite code is read from the app's state rather than from the screen.
        val code = appState.state.invitation!!.inviteCode
        tap("返回")
        // Whichever of the two labels for the profile entry is on screen gets tapped.
        tap(if (has("个人中心")) "个人中心" else "我的")
        tap("退出登录")
        // The second 退出登录 is the confirmation in the dialog.
        tapLast("退出登录")
        signUp()
        tap("使用邀请码加入")
        type("请输入邀请码", code)
        tap("查看邀请")
        tap("加入团队")
        see("今")
        tap("完成")
        see("无权限操作！")
        tap("知道了")
        tap("删除")
        see("确认删除这条行程？")
        tapLast("删除")
        see("无权限操作！")
        tap("知道了")
        // The member can still open the first account's schedule. The form shows its fields but
        // offers neither 保存 nor 删除行程.
        tapLast("婚礼演出")
        see("行程详情")
        see("标题 *")
        assertFalse(has("保存") || has("删除行程"))
    }

    @Test fun formSavesEditsDeletesValidatesAndAsksBeforeDiscarding() {
        home()
        val day = if (today.dayOfMonth == 15) today.withDayOfMonth(14) else today.withDayOfMonth(15)
        tapDay(day)
        tap("+")
        see("新建行程")
        // The form shows the chosen date as year/MM/dd, zero-padded: month 3 and day 5 end in
        // "/03/05".
        see("%d/%02d/%02d".format(day.year, day.monthValue, day.dayOfMonth), substring = true)
        see("其他")
        // 31 characters is one over the 30-character limit.
        typeTitle("一".repeat(31))
        see("标题最多 30 个字")
        // This fixed wait replaces ready(), which would wait for an enablement that must never
        // come.
        settle(20)
        rule.onNodeWithTag("form-save").assertIsNotEnabled()
        typeTitle("婚礼演出")
        save()
        see("${day.monthValue}月${day.dayOfMonth}日")
        see("完成")
        tapLast("婚礼演出")
        see("行程详情")
        // Changing the title and then pressing 返回 makes the form ask first. 继续编辑 keeps the form
        // open; 放弃修改 drops the edit, so 婚礼晚宴 must not be saved.
        typeTitle("婚礼晚宴")
        tap("返回")
        tap("继续编辑")
        see("行程详情")
        tap("返回")
        tap("放弃修改")
        see("今")
        assertFalse(has("婚礼晚宴"))
        tapLast("婚礼演出")
        typeTitle("婚礼晚宴")
        save()
        see("今")
        tapLast("婚礼晚宴")
        tap("删除行程")
        tapLast("删除行程")
        see("当天暂无行程")
    }


    /**
     * Returns true only when " first " occurs before " second " in the shown text; the spaces stop
     * a match inside a longer label. If first is missing, indexOf gives -1, which lies outside the
     * range. If second is missing, 0 until -1 is empty, so the result is also false.
     */
    private fun before(first: String, second: String) = shown().let { it.indexOf(" $first ") in 0 until it.indexOf(" $second ") }

    @Test fun roleCatalogChoosesRoleAndTagReordersAndDeletesAndReportsAStaleRevision() {
        home()
        tap("+")
        // The role button turns enabled once the picker is ready. By default it shows 音乐人 with
        // that role's "other" tag selected.
        ready { rule.onNodeWithText("音乐人 ▾") }
        rule.onNodeWithTag("role-tag-system-musician-other").assertIsSelected()
        tap("音乐人 ▾")
        tap("演员")
        see("演员 ▾")
        tap("拍戏")
        rule.onNodeWithTag("role-tag-system-actor-a").assertIsSelected()
        tapLast("编辑标签")
        see("编辑标签 · 演员")
        // The first ↓ moves the first tag, 拍戏, below 短剧. The ↑ at index 1 then moves it back.
        press(rule.onAllNodesWithText("↓")[0])
        until("拍戏 moved down") { before("短剧", "拍戏") }
        press(rule.onAllNodesWithText("↑")[1])
        until("拍戏 moved back") { before("拍戏", "短剧") }
        press(rule.onAllNodesWithText("删除")[0])
        see("确定删除这个标签吗？")
        tapLast("删除")
        until("拍戏 deleted") { !has("拍戏") }
        // Deleting the selected tag moves the selection to the actor role's "other" tag.
        rule.onNodeWithTag("role-tag-system-actor-other").assertIsSelected()
        tapLast("完成")
        tap("演员 ▾")
        tap("编辑角色")
        // Index 7 depends on the order of rows in the role editor; the until below confirms it was
        // 通用角色.
        press(rule.onAllNodesWithText("删除")[7])
        see("确定删除这个角色吗？")
        tapLast("删除")
        until("通用角色 deleted") { !has("通用角色") }
        // Another member changes the catalog: this picker's revision is stale now.
        runBlocking {
            // Reads the current revision and creates a role with it, which moves the server's
            // revision past the one the open picker loaded.
            val revision = appState.roleCatalogRequest("getCategories", JSONObject()).getInt("revision")
            appState.roleCatalogRequest("editRoleCatalog", JSONObject().put("operation", "createRole").put("revision", revision).put("name", "灯光师"))
        }
        // This delete carries the old revision, so the server refuses it and 模特礼仪 stays listed.
        press(rule.onAllNodesWithText("删除")[5])
        see("确定删除这个角色吗？")
        tapLast("删除")
        see("角色标签已被其他成员修改，请刷新后重试")
        assertTrue(has("模特礼仪"))
    }

    @Test fun roleCatalogCreatesATagThatTheSavedScheduleKeeps() {
        home()
        tap("+")
        typeTitle("婚礼演出")
        ready { rule.onNodeWithText("音乐人 ▾") }
        tapLast("编辑标签")
        see("编辑标签 · 音乐人")
        press(rule.onNodeWithText("新增标签"))
        // A five-character name fails the 1–4 character rule; the two-character 婚礼 is then
        // accepted.
        type("标签名称（最多4个字）", "婚礼乐手队")
        press(rule.onNodeWithText("保存标签"))
        see("标签名称须为1至4个字")
        type("标签名称（最多4个字）", "婚礼")
        press(rule.onNodeWithText("保存标签"))
        until("tag form closed") { !has("保存标签") }
        see("婚礼")
        tapLast("完成")
        // A click through the semantics action reaches the new tag even when it is scrolled out of
        // view.
        press(node("婚礼"))
        rule.onNodeWithText("婚礼").assertIsSelected()
        save()
        see("今")
        tapLast("婚礼演出")
        see("行程详情")
        // After the schedule is reopened, its saved tag shows as selected only once the picker has
        // loaded.
        ready { rule.onNodeWithText("婚礼") }
        rule.onNodeWithText("婚礼").assertIsSelected()
    }
}
