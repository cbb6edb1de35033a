/*
 * Renders the team invitation pages from the shared AppState: the inviter's page, which switches
 * by state.screen among the QR code, a menu of other methods, the six-digit code and a share card;
 * the landing page for an invitee; and the join-by-code page. Each composable reads store.state on
 * every recomposition and sends user actions back through store methods or helper callbacks such
 * as backFromTeamInvitation. Only short-lived UI state (an info message, the typed code) is held
 * locally. The busy and error flags decide which controls appear or are enabled, and joining by
 * code needs checkInvitationCode to succeed for the exact code before acceptCode is offered.
 */
package cn.zenrirex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.AppState
import cn.zenrirex.app.Screen
import cn.zenrirex.app.core.AppContract
import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.shared.TeamInvitationQRCode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun TeamInvitationContent(store: AppState, menuRow: @Composable (String, () -> Unit) -> Unit) {
    val state = store.state
    val unit = state.invitation
    // Despite its name this holds the current Context; it is used both to reach the clipboard
    // service and to start the share chooser.
    val clipboard = LocalContext.current
    // Keyed on the screen and the invitation token, so any copy or share message is cleared to
    // null when the user moves between invitation screens or a new invitation replaces the old
    // one.
    val infoMessage = remember(state.screen, unit?.token) { mutableStateOf<String?>(null) }
    // Any screen not listed, including the default QR view, gets the general invite title.
    val pageTitle = when (state.screen) {
        Screen.InvitationMethods -> "其他邀请方式"
        Screen.InvitationCode -> "邀请码加入"
        Screen.InvitationShare -> "微信邀请卡片加入"
        else -> "邀请团队成员"
    }
    AppPage {
        PageTitle(pageTitle, backFromTeamInvitation(store))
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The order of checks matters: busy wins over everything, then a missing invitation
            // shows the error with retry, and only with a loaded invitation does state.screen pick
            // the view.
            if (state.invitationBusy) {
                CircularProgressIndicator(); Text("正在生成邀请二维码…")
            } else if (unit == null) {
                // The fallback text is used when generation left no error message.
                ErrorState(state.invitationError ?: "邀请生成失败", retryInvitation(store))
            } else if (state.screen == Screen.InvitationMethods) {
                AppCard {
                    menuRow("微信邀请卡片加入") { store.navigate(Screen.InvitationShare) }
                    menuRow("邀请码加入") { store.navigate(Screen.InvitationCode) }
                }
            } else if (state.screen == Screen.InvitationCode) {
                AppCard {
                    Text("6位邀请码", color = QColors.Secondary, fontSize = 12.sp)
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            unit.inviteCode,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // The inner clipboard val shadows the outer Context of the same name, so
                        // getSystemService is called on the Context and setPrimaryClip on the
                        // ClipboardManager.
                        TextButton(onClick = {
                            val clipboard = clipboard.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("邀请码", unit.inviteCode))
                            infoMessage.value = "邀请码已复制"
                        }) {
                            Text("复制邀请码")
                        }
                    }
                }
                Text("请将邀请码发给受邀人，在敲档期“加入团队”中填写。与二维码共用有效期及邀请名额。", color = QColors.Secondary)
            } else if (state.screen == Screen.InvitationShare) {
                // Shared by the card row and the primary button so both open the same chooser. Any
                // exception while building or launching the intent is caught and shown as an info
                // message instead of crashing the page.
                val share: () -> Unit = {
                    try {
                        val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain" }
                        intent.putExtra(Intent.EXTRA_SUBJECT, "${unit.inviterNickname}邀请你加入${unit.teamName}")
                        // The link carries only the token, which the web page uses to identify the
                        // invitation.
                        intent.putExtra(Intent.EXTRA_TEXT, "${AppContract.PUBLIC_WEB_BASE}/invitation.html?token=${unit.token}")
                        clipboard.startActivity(Intent.createChooser(intent, "通过微信分享"))
                    } catch (e: Exception) {
                        infoMessage.value = "无法打开分享面板，请重试。"
                    }
                }
                AppCard {
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = share).padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(13.dp)
                    ) {
                        // Three small figures: a circle head above an oval body for each
                        Canvas(Modifier.size(46.dp).background(QColors.Primary.copy(alpha = .1f), RoundedCornerShape(13.dp)).padding(10.dp)) {
                            // Each pair is a figure's head centre as fractions of the canvas,
                            // which is 26dp square after the 10dp padding inside the 46dp box. For
                            // (0.22, 0.35) the head has radius 0.11w at (0.22w, 0.35h), and the
                            // body oval starts at (0.05w, 0.50h) and is 0.34w by 0.38h, so it is
                            // centred under the head and ends at 0.88h.
                            listOf(0.22f to .35f, .78f to .35f, .5f to .25f).forEach { (x, y) ->
                                drawCircle(QColors.Primary, size.width * .11f, Offset(size.width * x, size.height * y))
                                // The middle figure's y of 0.25 puts its body at 0.40h to 0.78h,
                                // higher than the two side figures.
                                drawOval(
                                    QColors.Primary,
                                    Offset(size.width * (x - 0.17f), size.height * (y + 0.15f)),
                                    Size(size.width * .34f, size.height * .38f)
                                )
                            }
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text("${unit.inviterNickname}邀请你加入${unit.teamName}", fontWeight = FontWeight.Bold, maxLines = 2)
                            Text("敲档期 · ${unit.teamName}", color = QColors.Secondary, fontSize = 15.sp, maxLines = 1)
                            // Recomputed only when expiresAt changes. A string Instant.parse
                            // rejects throws inside runCatching, so the text falls back to a
                            // generic validity note. The instant is shown in Asia/Shanghai time
                            // whatever the device zone is.
                            val expiry = remember(unit.expiresAt) {
                                runCatching {
                                    DateTimeFormatter.ofPattern("M月d日 HH:mm到期")
                                        .withZone(ZoneId.of("Asia/Shanghai"))
                                        .format(Instant.parse(unit.expiresAt))
                                }.getOrDefault("到期前可使用")
                            }
                            Text("7天内有效 · $expiry", color = QColors.Secondary, fontSize = 12.sp, maxLines = 1)
                        }
                        Text("↑", color = QColors.Primary, fontSize = 18.sp)
                    }
                    PrimaryButton("通过微信分享", share, modifier = Modifier.fillMaxWidth())
                }
                Text("在分享面板中选择微信，将邀请卡片发送给好友。", color = QColors.Secondary)
            } else {
                // The default branch is the QR view, reached for any screen other than the
                // methods, code and share screens.
                AppCard {
                    Text(unit.teamName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    TeamInvitationQRCode(unit.token)
                    // Shows the server's remaining and maximum counts as given; the note below
                    // does not read these values.
                    Text("剩余名额：${unit.remainingUses} / ${unit.maxUses}", color = QColors.Secondary)
                }
                Text("邀请7天内有效，最多可供5名成员成功加入。同一账号重复打开不会重复占用名额。管理员和普通成员都可以邀请。", color = QColors.Secondary)
                AppCard { menuRow("其他邀请方式") { store.navigate(Screen.InvitationMethods) } }
            }
            // Shown under every branch, including busy and error, whenever a message is set.
            infoMessage.value?.let { Text(it, color = QColors.Secondary) }
        }
    }
}

@Composable
fun InvitationLandingContent(store: AppState) {
    val state = store.state
    AppPage {
        PageTitle("团队邀请", backFromLanding(store))
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The invitation card appears whenever a pending invitation is present, even before
            // the user has signed in.
            state.pendingInvitation?.let {
                AppCard {
                    Text(it.teamName, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("${it.inviterNickname} 邀请你加入团队", color = QColors.Secondary)
                    Text("剩余名额：${it.remainingUses} / ${it.maxUses}", color = QColors.Secondary)
                }
            }
            if (state.invitationBusy) { CircularProgressIndicator(); Text("正在处理邀请…") }
            state.invitationError?.let { Text(it, color = QColors.Danger) }
            val session = state.session
            // A null session also takes this branch, because the safe call yields null, which is
            // not AUTHENTICATED.
            if (session?.status != AuthStatus.AUTHENTICATED) {
                Text("登录后查看邀请并加入团队。", color = QColors.Secondary)
                PrimaryButton(
                    "先登录",
                    loginFromLanding(store),
                    modifier = Modifier.fillMaxWidth()
                )
            } else if (state.pendingInvitation == null) {
                // Authenticated but with no loaded invitation: reload is offered and disabled
                // while a request is in flight.
                PrimaryButton(
                    "重新加载",
                    reloadLanding(store),
                    enabled = !state.invitationBusy,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // enabled and modifier are passed positionally here, in the same order as the
                // named arguments above.
                PrimaryButton("进入团队档期", enterTeamArchive(store), !state.invitationBusy, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
fun JoinByCodeContent(store: AppState) {
    val state = store.state
    // Remembered without keys, so the typed code survives recomposition but resets when the page
    // leaves composition.
    val code = remember { mutableStateOf("") }
    AppPage {
        PageTitle("邀请码加入", backFromJoin(store))
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("6位数字邀请码")
            // The change handler keeps only digits and truncates to six, so pasting "12a34 5678"
            // stores "123456".
            OutlinedTextField(
                code.value,
                { code.value = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.invitationBusy,
                label = ComposableSingletons.TeamInvitationContent.inviteCodeLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Text("邀请码7天内有效，与微信邀请链接共享5个加入名额。", color = QColors.Secondary)
            state.invitationError?.let { Text(it, color = QColors.Danger) }
            if (state.invitationBusy) CircularProgressIndicator()
            val preview = state.invitationCodeDetail
            // The preview is shown only for the exact code that was checked. Editing even one
            // digit makes the codes differ, which hides the preview and brings back the check
            // button until the new code is checked.
            if (state.checkedInvitationCode == code.value && preview != null) {
                AppCard {
                    Text(preview.teamName, fontWeight = FontWeight.Bold)
                    Text("邀请人：${preview.inviterNickname}")
                    Text("剩余名额：${preview.remainingUses} / ${preview.maxUses}")
                }
                PrimaryButton("加入团队", { store.acceptCode(code.value) }, !state.invitationBusy, Modifier.fillMaxWidth())
            } else {
                // Checking is allowed only once exactly six digits are entered and no request is
                // running.
                PrimaryButton(
                    "查看邀请",
                    { store.checkInvitationCode(code.value) },
                    enabled = code.value.length == 6 && !state.invitationBusy,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/** Holders of the invitation pages' callbacks (their bodies are in the *Back / *Create / *Continue* / *Refresh files). */
class TeamInvitationScreen(val appState: AppState)

class InvitationLanding(val appState: AppState)

class JoinByCode(val appState: AppState)
