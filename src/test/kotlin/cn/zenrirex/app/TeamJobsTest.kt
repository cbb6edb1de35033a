/*
 * Drives team handling through Compose UI tests: creating, listing and switching teams, the 更多
 * menu, categories, accounting, the team log, member rights, removal and dissolving. joinedTeam
 * builds the two-account case. An admin creates 乐队 and reads a six-digit invite code from the
 * screen. A second account then signs up and joins with that code, and stays signed in at the end.
 * The value joinedTeam returns is what signUp gave for the admin, and signIn later uses it as a
 * phone. The last test dissolves the team on the server behind the app's back, so the app's next
 * call fails.
 */
package cn.zenrirex.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TeamJobsTest : AppTest() {
    private fun createTeam(name: String) {
        tap("新建")
        type("团队名称", name)
        tap("创建团队")
        see("⇄")
        see(name)
    }

    /**
     * The menu is found by its content description rather than by any text.
     */
    private fun more(entry: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        settle()
        tap(entry)
    }

    private fun signOut() {
        tap("我的")
        confirmSignOut()
        see("登录")
    }

    private fun signIn(phone: String) {
        tap("登录")
        smsLogin(phone)
        see("⇄")
    }

    /** An admin's team "乐队" joined by code by a second account, who is signed in at the end. */
    private fun joinedTeam(): String {
        launch()
        val admin = signUp(nickname = "阿林")
        createTeam("乐队")
        more("邀请成员")
        tap("其他邀请方式")
        tap("邀请码加入")
        see("复制邀请码")
        // \b keeps the match to a standalone run of exactly six digits, so a longer number on
        // screen cannot supply the code. !! fails the test when no such run is shown.
        val code = Regex("\\b\\d{6}\\b").find(shown())!!.value
        // Four 返回 steps lead back out of the invite pages before signing out.
        tap("返回"); tap("返回"); tap("返回"); tap("返回")
        signOut()
        signUp(nickname = "小周")
        tap("使用邀请码加入")
        type("请输入邀请码", code)
        tap("查看邀请")
        tap("加入团队")
        see("⇄")
        see("乐队")
        return admin
    }

    @Test fun teamsEmptyStateCreateListAndSelect() {
        launch()
        signUp()
        see("暂无团队")
        tap("重新加载")
        see("暂无团队")
        createTeam("一队")
        tap("⇄")
        createTeam("二队")
        tap("⇄")
        see("一队")
        // Each team row shows "管理员 · 1人". Splitting on it gives three pieces only when it occurs
        // twice, that is, when both teams are listed.
        until("both teams listed") { shown().split("管理员 · 1人").size == 3 }
        tap("一队")
        see("⇄")
        assertTrue(shown().contains("一队"))
        // After 一队 is chosen, Home names only that team.
        assertFalse(shown().contains("二队"))
        // The team list that shows after the switcher did its work is the plain one, with 我的.
        more("团队管理")
        tap("解散团队")
        tap("解散")
        see("我的团队")
        see("我的")
    }

    @Test fun quickSwitcherOpensTeamsAndClosesBackHome() {
        launch()
        signUp()
        createTeam("快切队")
        tap("⇄")
        see("切换团队")
        tap("关闭")
        see("⇄")
        see("快切队")
    }

    @Test fun moreMenuListsTeamPagesAndBackGoesHome() {
        launch()
        signUp()
        createTeam("菜单队")
        rule.onNodeWithContentDescription("更多").performClick()
        settle()
        for (entry in listOf("团队管理", "团队成员", "分类管理", "记账统计", "团队日志", "邀请成员", "消息中心", "行程列表", "个人中心")) see(entry)
        tap("返回")
        see("⇄")
    }

    @Test fun categoriesCreateRenameAndDelete() {
        launch()
        signUp()
        createTeam("分类队")
        more("分类管理")
        see("系统")
        type("分类名称", "婚礼")
        tap("创建")
        see("编辑")
        tap("编辑")
        type("分类名称", "婚庆")
        tap("保存")
        see("婚庆")
        assertFalse(has("婚礼"))
        tap("删除")
        // has() checks only once, so the fixed wait gives the delete time to reach the list.
        settle(20)
        assertFalse(has("婚庆"))
        assertTrue(has("系统"))
    }

    @Test fun accountingSummaryCountsSavedIncome() {
        launch()
        signUp()
        createTeam("记账队")
        more("记账统计")
        see("0条")
        tap("返回"); tap("返回")
        tap("+")
        // The title is set through the field's tag directly, without waiting for the form label.
        rule.onNodeWithTag("form-title").performTextReplacement("商演")
        settle(20)
        tap("记账（选填）")
        type("收入（元）", "1500")
        tap("保存")
        see("⇄")
        more("记账统计")
        see("1条")
        // An income of 1500 is shown with digit grouping and two decimals.
        see("¥1,500.00")
    }

    @Test fun renameLeavesLogEntryNewestFirst() {
        launch()
        signUp(nickname = "阿日")
        createTeam("旧名")
        more("团队管理")
        tap("修改团队名称")
        type("团队名称", "新名")
        tap("保存")
        see("新名")
        more("团队日志")
        see("改为「新名」", substring = true)
        val text = shown()
        // A lower index means the rename entry is listed before the creation entry, so the log
        // runs newest first.
        assertTrue(text.indexOf("改为「新名」") < text.indexOf("创建了团队"))
    }

    @Test fun adminSeesMembersAndDissolvesTeam() {
        launch()
        signUp(nickname = "阿解")
        createTeam("散队")
        more("团队成员")
        see("我")
        see("阿解")
        // The admin is the only member, so no 移除 button is offered.
        assertFalse(has("移除"))
        tap("返回")
        tap("解散团队")
        see("确认解散团队？")
        tap("解散")
        see("暂无团队")
    }

    @Test fun memberCannotManageAndLeavesAfterConfirm() {
        joinedTeam()
        more("团队管理")
        see("退出团队")
        assertFalse(has("修改团队名称"))
        assertFalse(has("解散团队"))
        tap("成员管理")
        see("阿林")
        assertFalse(has("移除"))
        tap("返回")
        tap("退出团队")
        see("确认退出团队？")
        tap("退出")
        see("暂无团队")
    }

    @Test fun adminRemovesJoinedMemberAndLogsIt() {
        val admin = joinedTeam()
        signOut()
        signIn(admin)
        more("团队成员")
        see("小周")
        tap("移除")
        see("确认移除成员？")
        // The first 移除 is the button on the member row; the second is the confirmation in the
        // dialog.
        rule.onAllNodes(androidx.compose.ui.test.hasText("移除"))[1].performClick()
        settle(20)
        assertFalse(has("小周"))
        tap("返回"); tap("返回"); tap("返回")
        more("团队日志")
        see("阿林 将 小周 移出团队")
    }

    @Test fun failedCallShowsServerMessage() {
        joinedTeam()
        val teamId = appState.state.currentTeam!!.teamId
        // Finds the admin's id through the server's member roles. Dissolving as that admin on the
        // server leaves the app still holding the team, so its next request gets the server's
        // error text.
        val adminId = server.teams.memberIds(teamId).first { server.teams.role(teamId, it) == "admin" }
        server.teams.handle(adminId, "dissolveTeam", JSONObject().put("teamId", teamId))
        more("团队成员")
        see("团队不存在或你已不在该团队")
    }
}
