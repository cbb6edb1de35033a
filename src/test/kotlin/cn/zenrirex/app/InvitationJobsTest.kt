/*
 * Covers the team invitation flows: the QR and invite-code page, copying the code, the share
 * chooser, opening invitation links while signed out, joining by code up to the seat limit, and
 * scanning a QR from the camera or the gallery. teamInvitation sets up the inviter: a new account
 * creates a team and opens the invitation page, then reads the invitation from appState. Later
 * steps sign that inviter out and use new accounts to follow the token or code. The private
 * signOut copes with either page label, and reply and qrBitmap fake the camera and picker results.
 */
package cn.zenrirex.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.zenrirex.app.core.AppContract
import io.nayuki.qrcodegen.QrCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InvitationJobsTest : AppTest() {
    private fun icon(description: String) {
        // Icons have no text, so they are found by content description.
        rule.onNodeWithContentDescription(description).performClick()
        settle()
    }

    /** A new account with a team of this name, on the invitation page; returns the invitation. */
    private fun teamInvitation(team: String): cn.zenrirex.app.core.TeamInvitation {
        launch()
        signUp()
        tap("新建")
        type("团队名称", team)
        tap("创建团队")
        see("今")
        icon("更多")
        tap("邀请成员")
        // A freshly created team shows all five seats open.
        see("剩余名额：5 / 5")
        // Read only after the page shows, when the invitation is present in state.
        return appState.state.invitation!!
    }

    private fun signOut() {
        // Leaves the other-invitation page if it is showing, then reaches the personal center
        // under whichever label the current screen uses.
        if (has("其他邀请方式")) tap("返回")
        tap(if (has("个人中心")) "个人中心" else "我的")
        confirmSignOut()
        see("登录")
    }

    @Test fun inviteShowsQrCodeCopiesCodeAndOpensShareSheet() {
        val invitation = teamInvitation("周末乐队")
        see("周末乐队")
        rule.onNodeWithContentDescription("团队邀请二维码").assertExists()
        tap("其他邀请方式")
        tap("邀请码加入")
        see(invitation.inviteCode)
        tap("复制邀请码")
        see("邀请码已复制")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // The clipboard's first item holds exactly the invite code.
        assertEquals(invitation.inviteCode, clipboard.primaryClip!!.getItemAt(0).text)
        tap("返回")
        tap("微信邀请卡片加入")
        tap("通过微信分享")
        scenario!!.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("${AppContract.PUBLIC_WEB_BASE}/invitation.html?token=${invitation.token}", send.getStringExtra(Intent.EXTRA_TEXT))
        }
        // Each return unwinds one page, back to the team page with its 更多 icon.
        tap("返回")
        see("邀请码加入")
        tap("返回")
        see("其他邀请方式")
        tap("返回")
        see("更多")
    }

    private fun newAccountOnLogin(phone: String) {
        smsLogin(phone)
        see("设置昵称后即可使用团队档期")
        type("昵称", "小周")
        tap("完成")
    }

    @Test fun invitationLinkSignedOutLeadsThroughLoginIntoTheTeam() {
        val token = teamInvitation("巡演组").token
        signOut()
        launch("zenrirex://invitation?token=$token")
        // The https form arrives at the running app (singleTop) through onNewIntent.
        for (link in listOf(null, "${AppContract.PUBLIC_WEB_BASE}/invitation.html?token=$token")) {
            if (link != null) deliver(link)
            see("团队邀请")
            tap("先登录")
            newAccountOnLogin(newPhone())
            see("巡演组")
            // 小林 is signUp's default nickname, the inviter created by teamInvitation.
            see("小林 邀请你加入团队")
            tap("进入团队档期")
            see("今")
            assertEquals("巡演组", appState.state.currentTeam?.name)
            signOut()
        }
    }

    @Test fun invalidInvitationLinkIsIgnored() {
        // A malformed token is ignored, and the app stays on its signed-out start.
        launch("zenrirex://invitation?token=not-a-token")
        see("登录")
        assertTrue(!has("团队邀请"))
    }

    @Test fun joinByCodeChecksPreviewsAndJoinsAndFullInvitationIsRefused() {
        val invitation = teamInvitation("婚礼乐团")
        signOut()
        signUp()
        tap("使用邀请码加入")
        // Same trick as in the account tests: a six-digit code guaranteed not to be the real one.
        type("请输入邀请码", if (invitation.inviteCode == "000000") "111111" else "000000")
        tap("查看邀请")
        see("邀请不存在或已失效")
        type("请输入邀请码", invitation.inviteCode)
        tap("查看邀请")
        see("婚礼乐团")
        see("剩余名额：5 / 5")
        tap("加入团队")
        see("今")
        assertEquals("婚礼乐团", appState.state.currentTeam?.name)
        // Four more accounts take the other seats; a sixth is refused.
        synchronized(server) {
            (1..4).forEach { server.teams.handle("seat$it", "acceptInvitationByCode", JSONObject().put("inviteCode", invitation.inviteCode)) }
        }
        signOut()
        signUp()
        tap("使用邀请码加入")
        type("请输入邀请码", invitation.inviteCode)
        tap("查看邀请")
        see("邀请名额已用完，请联系团队成员重新邀请")
    }

    /** White image with the QR codes of [texts] side by side, 4 px a module, 4-module margins. */
    private fun qrBitmap(vararg texts: String): Bitmap {
        // Worked size: a 21-module code gives a cell of 29 modules with margins, so one code makes
        // a 116 × 116 px image. With no texts the fallback size still gives a white 116 px square.
        val codes = texts.map { QrCode.encodeText(it, QrCode.Ecc.MEDIUM) }
        val cell = (codes.maxOfOrNull { it.size } ?: 21) + 8
        val width = cell * maxOf(codes.size, 1) * 4
        val height = cell * 4
        val pixels = IntArray(width * height) { i ->
            val x = i % width / 4
            val qr = codes.getOrNull(x / cell)
            // Positions inside the margins fall outside the code, and the check treats them as
            // white.
            if (qr != null && qr.getModule(x % cell - 4, i / width / 4 - 4)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Answers the activity the app started for a result (camera or photo picker). */
    private fun reply(data: Intent) {
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // Answers the next activity started for a result with RESULT_OK and the given data.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        }
        settle()
    }

    private fun takePicture(bitmap: Bitmap) {
        tap("拍照识别")
        tap("继续使用相机")
        // The picture comes back as a bitmap under the "data" extra of the result.
        reply(Intent().putExtra("data", bitmap))
    }

    @Test fun scanningAnInvitationQrOpensItsLandingAndJoinsAfterLogin() {
        val token = teamInvitation("录音棚").token
        signOut()
        // With the camera permission already granted, the flow does not stop at a system
        // permission prompt.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        icon("扫一扫")
        see("使用相机扫描团队邀请二维码")
        tap("暂不使用")
        // A blank image, a foreign link and two codes in one picture each produce their own
        // message before the real invitation is tried.
        takePicture(qrBitmap())
        see("未识别到二维码，请选择清晰的二维码图片。")
        takePicture(qrBitmap("https://example.org/other"))
        see("该二维码不是敲档期团队邀请。")
        takePicture(qrBitmap("甲", "乙"))
        see("图片中有多个二维码，请选择只含一个二维码的图片。")
        tap("从相册选择")
        // Nothing is registered for this URI, so reading it fails.
        reply(Intent().setData(Uri.parse("content://photos/missing.jpg")))
        see("无法读取这张图片，请重新选择。")
        tap("返回")
        see("登录")
        icon("扫一扫")
        tap("暂不使用")
        takePicture(qrBitmap("${AppContract.PUBLIC_WEB_BASE}/invitation.html?token=$token"))
        see("团队邀请")
        tap("先登录")
        newAccountOnLogin(newPhone())
        // A scanned invitation joins by itself once signed in.
        see("今")
        assertEquals("录音棚", appState.state.currentTeam?.name)
    }
}
