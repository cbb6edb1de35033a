/*
 * Drives the account flows end to end: guest start, SMS sign-in and sign-up, session restore,
 * privacy consent, password login, first-time and forgotten password setup, avatar choice,
 * personal center edits and session expiry. Every test begins with launch(), works the screens
 * only through the AppTest helpers by visible texts and field labels, and reads SMS codes back
 * from the server with lastCode. Tests that need an account call signUp for a fresh number and
 * return to the signed-out start through the private signOut, which first waits for the teams
 * list. Assertions on appState check the state behind what the screens show.
 */
package cn.zenrirex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import cn.zenrirex.app.core.AppContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountJobsTest : AppTest() {
    /** The new password twice, then the SMS code that 获取验证码 sends (first-time, forgotten and personal-center password). */
    private fun newPasswordWithCode(phone: String, password: String) {
        type("新密码", password)
        type("确认密码", password)
        // The code is requested only after both password fields are filled, because tapping 获取验证码
        // is the step that checks the password rules and that the two entries match.
        tap("获取验证码")
        // lastCode gives null when no code was sent for the number, so the !! fails the test right
        // here if the request was refused.
        type("短信验证码", server.lastCode(phone)!!)
    }

    @Test fun startWithoutConsentOrTokenShowsGuestFeatures() {
        launch()
        see("团队月历")
        see("记账统计")
        see("登录")
    }

    @Test fun smsLoginOfNewNumberReachesProfileAndWrongCodeShowsServerMessage() {
        launch()
        tap("登录")
        acceptPrivacy()
        type("手机号", "13800000000")
        tap("获取验证码")
        see("秒后重发", substring = true)
        // Chooses a code that cannot be the one sent. If the server sent 000000 the wrong code is
        // 111111; otherwise it is 000000.
        type("短信验证码", if (server.lastCode("13800000000") == "000000") "111111" else "000000")
        tap("登录")
        see("验证码错误", substring = true)
        // This time the code is the server's real one. A number seen for the first time goes on to
        // the profile step.
        type("短信验证码", server.lastCode("13800000000")!!)
        tap("登录")
        see("设置昵称后即可使用团队档期")
    }

    @Test fun startWithStoredTokenRestoresTheSession() {
        launch()
        signUp()
        see("我的团队")
        // launch closes the running activity and starts a new one, so reaching 我的团队 without the
        // login card shows the session came back from storage.
        launch()
        see("我的团队")
        assertFalse(has(AppContract.Copy.LOGIN_CARD))
        tap("新建")
        type("团队名称", "乐队")
        tap("创建团队")
        // After a team exists, a relaunch opens that team's page rather than the teams list, as
        // the assertion below checks.
        launch()
        see("乐队")
        assertFalse(has("我的团队") || has(AppContract.Copy.LOGIN_CARD))
    }

    @Test fun guestOpensSampleCalendarAndSampleScheduleAndReturns() {
        launch()
        tap("查看示例月历")
        see(AppContract.Copy.EXAMPLE_BADGE)
        tap("录棚") // the 12th's second-lane bar
        see("行程详情")
        see("城西录音棚")
        see(AppContract.Copy.EXAMPLE_BADGE)
        // Two returns unwind the schedule detail, then the sample calendar, back to the guest
        // home.
        tap("返回")
        see("示例月历")
        tap("返回")
        see("团队月历")
    }

    @Test fun legalPagesReturnWhereOpenedAndNoCodeIsSentWithoutConsent() {
        launch()
        tap("用户协议")
        see("为演出从业者", substring = true)
        tap("返回")
        see("查看示例月历")
        tap("登录")
        tap("隐私政策")
        see("在你勾选同意隐私政策之前", substring = true)
        tap("返回")
        see(AppContract.Copy.LOGIN_CARD)
        // The privacy box is left unticked here, so tapping 获取验证码 must send nothing: the server
        // has no code for the number and no countdown appears.
        type("手机号", "13700000000")
        tap("获取验证码")
        assertNull(server.lastCode("13700000000"))
        assertFalse(has("秒后重发", substring = true))
    }

    @Test fun signOutAfterConfirmThenKnownNumberSignsInWithRememberedPhone() {
        launch()
        val phone = signUp()
        signOut()
        tap("登录")
        // The signed-out login shows the last phone already filled in, which is why no number is
        // typed before asking for a code.
        see(phone)
        acceptPrivacy()
        tap("获取验证码")
        type("短信验证码", server.lastCode(phone)!!)
        tap("登录")
        see("我的团队")
    }

    @Test fun passwordNotSetSwitchesToFirstTimeSetupWithPasswordRules() {
        launch()
        val phone = signUp()
        signOut()
        openPasswordLogin()
        type("登录密码", "Abc12345!")
        tap("登录")
        see("该手机号尚未设置密码", substring = true)
        see("设置登录密码")
        // Only the confirmation is changed, to a value that differs from the password, so the
        // mismatch message appears.
        type("确认密码", "Abc12345?")
        tap("获取验证码")
        see("两次输入的密码不一致")
        // Three characters is below the 8–64 length rule, so the request is refused with the rules
        // message.
        type("新密码", "abc")
        tap("获取验证码")
        see("密码需为8–64位", substring = true)
        newPasswordWithCode(phone, "Abc12345!")
        tap("登录")
        see("我的团队")
        signOut()
        // Logging in with the new password proves that the server stored it.
        passwordLogin("Abc12345!")
    }

    @Test fun forgottenPasswordIsResetWithSmsCode() {
        launch()
        val phone = signUp()
        signOut()
        openPasswordLogin()
        tap("忘记密码")
        newPasswordWithCode(phone, "Xyz98765#")
        tap("登录")
        see("我的团队")
        signOut()
        passwordLogin("Xyz98765#")
    }

    @Test fun profileWithAvatarFromGalleryCompletes() {
        launch()
        tap("登录")
        acceptPrivacy()
        val phone = newPhone()
        type("手机号", phone)
        tap("获取验证码")
        type("短信验证码", server.lastCode(phone)!!)
        tap("登录")
        type("昵称", "阿哲")
        tap("选择头像（可选）")
        // The picker's result is faked: the URI gets three bytes in the shadow content resolver,
        // then the activity the app started for a result receives RESULT_OK with that URI as its
        // data.
        val uri = Uri.parse("content://media/avatar/1")
        scenario!!.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStream(uri, byteArrayOf(1, 2, 3).inputStream())
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        settle()
        see("已选择头像，点击更换")
        tap("完成")
        see("我的团队")
        // A non-empty avatarFileId shows the chosen image was turned into a file reference on the
        // signed-in user.
        assertTrue(appState.state.session!!.user!!.avatarFileId.isNotEmpty())
    }

    @Test fun personalCenterChangesNicknameAndSetsPassword() {
        launch()
        val phone = signUp()
        tap("我的")
        type("昵称", "大林")
        tap("修改昵称")
        // The nickname change shows up in the session's user right after the tap.
        assertEquals("大林", appState.state.session!!.user!!.nickname)
        tap("登录密码")
        see("尚未设置登录密码", substring = true)
        newPasswordWithCode(phone, "Abc12345!")
        tap("设置密码")
        see("登录密码已设置")
        assertEquals(true, appState.state.passwordConfigured)
    }

    @Test fun expiredSessionReturnsToLoginWithItsMessage() {
        launch()
        val phone = signUp()
        tap("我的")
        // Revoking on the server leaves the app holding a dead token. The next call, made by
        // opening 登录密码, is rejected and sends the user back to login with the server's message.
        server.revokeSessions(phone)
        tap("登录密码")
        see("登录状态已失效，请重新登录")
        see(AppContract.Copy.LOGIN_CARD)
    }

    @Test fun loginRulesInvalidPhoneResendCountdownAndUnknownNumberPassword() {
        launch()
        tap("登录")
        acceptPrivacy()
        // Four digits cannot be a mainland number, so no code is requested.
        type("手机号", "1234")
        tap("获取验证码")
        see("请输入正确的中国大陆手机号")
        type("手机号", newPhone())
        tap("获取验证码")
        see("60秒后重发")
        // The main clock does not advance by itself, so 60 one-second steps, each followed by a
        // settle round, run the countdown down until the button text returns.
        repeat(60) { rule.mainClock.advanceTimeBy(1_000); settle(1) }
        see("获取验证码")
        tap("密码登录")
        type("登录密码", "Abc12345!")
        tap("登录")
        // Password login with a number the server has never seen fails with the not-registered
        // message.
        see("该手机号尚未注册", substring = true)
    }

    @Test fun pagesOpenedFromPersonalCenterReturnThereThenBackToTeams() {
        launch()
        signUp()
        tap("我的")
        tap("用户协议")
        see("为演出从业者", substring = true)
        tap("返回")
        see("修改昵称")
        tap("登录密码")
        see("设置密码")
        tap("返回")
        see("修改昵称")
        tap("消息中心")
        see("刷新消息")
        tap("返回")
        see("修改昵称")
        tap("返回")
        see("我的团队")
    }

    /**
     * Must be called from the teams list; it ends on the guest start, where 查看示例月历 shows.
     */
    private fun signOut() {
        see("我的团队")
        tap("我的")
        confirmSignOut()
        see("查看示例月历")
    }

    /** Login (ticking the privacy box), switched to 密码登录. */
    private fun openPasswordLogin() {
        tap("登录")
        acceptPrivacy()
        tap("密码登录")
    }

    /**
     * Ends on the teams list, which proves the password was accepted.
     */
    private fun passwordLogin(password: String) {
        openPasswordLogin()
        type("登录密码", password)
        tap("登录")
        see("我的团队")
    }
}
