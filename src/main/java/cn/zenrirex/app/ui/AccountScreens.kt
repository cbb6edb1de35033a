/*
 * Account screens in Compose: phone login by SMS code or password, setting a password through an
 * SMS code, profile completion with a nickname and gallery avatar, the personal center, password
 * settings and the two legal texts. Each screen keeps its form fields in remembered state and
 * hands the work to AppState methods or to helper coroutines such as sendVerificationCode,
 * signInWithPhone, sendPasswordCodeCoroutine and setPasswordCoroutine. Those helpers receive the
 * MutableState holders rather than their values, so whatever they write shows up in the form.
 * Countdown and CodeRow share one MutableIntState: while it is above zero the send button stays
 * disabled, and Countdown ticks it back to zero. Errors reported by AppState appear through
 * state.accountError under each form.
 */
package cn.zenrirex.app.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.AppState
import cn.zenrirex.app.Screen
import cn.zenrirex.app.core.AppContract
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Counts a resend countdown down to zero, one step a second. */
@Composable
private fun Countdown(seconds: MutableIntState) {
    // The effect is keyed on the current value, so every decrement restarts it. From 3 it waits a
    // second and sets 2, which relaunches the effect, and so on down to 0, where the body does
    // nothing and the chain stops. Writing a new value from outside starts a fresh chain, and
    // leaving the composition cancels the pending delay.
    LaunchedEffect(seconds.intValue) {
        if (seconds.intValue > 0) {
            delay(1_000)
            seconds.intValue -= 1
        }
    }
}

/**
 * Single-line masked field with the password keyboard; enabled lets callers lock it while a
 * request runs.
 */
@Composable
private fun SecretField(value: String, label: String, enabled: Boolean, change: (String) -> Unit) {
    OutlinedTextField(
        value, change, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/**
 * Code field plus send button. Send is enabled only when no send is running and the countdown is
 * at 0. The label checks the countdown first, so while seconds > 0 it shows the remaining seconds
 * even if sending is also true.
 */
@Composable
private fun CodeRow(code: String, seconds: Int, sending: Boolean, change: (String) -> Unit, send: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Input is reduced to its digits and cut to six, so "12a3-4567" becomes "123456". The
        // password settings button depends on this, because it only checks for a length of six.
        OutlinedTextField(
            code, { change(it.filter(Char::isDigit).take(6)) }, Modifier.weight(1f), label = { Text("短信验证码") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        TextButton(onClick = send, enabled = !sending && seconds == 0) {
            Text(if (seconds > 0) "${seconds}秒后重发" else if (sending) "发送中…" else "获取验证码")
        }
    }
}

/** SMS code login, password login and first-time / forgotten password, behind the privacy box. */
@Composable
fun LoginScreen(store: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered for the life of this composition; the same instance is passed to signInWithPhone.
    val preferences = remember { context.getSharedPreferences("login", Context.MODE_PRIVATE) }
    // "last-phone" is read once to prefill the field; a later write to the preference does not
    // refill it while the screen stays composed.
    val phone = remember { mutableStateOf(preferences.getString("last-phone", null).orEmpty()) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    // Starts null. sendVerificationCode and signInWithPhone both receive this holder, so a value
    // stored by one is the value the other reads.
    val verificationId = remember { mutableStateOf<String?>(null) }
    // The two flags give three views: code login (false, false), password login (true, false) and
    // password setup (true, true), where the SMS code confirms the new password.
    val passwordMode = remember { mutableStateOf(false) }
    val setupPassword = remember { mutableStateOf(false) }
    val privacyAccepted = remember { mutableStateOf(false) }
    val signingIn = remember { mutableStateOf(false) }
    val sendingCode = remember { mutableStateOf(false) }
    val loginMessage = remember { mutableStateOf<String?>(null) }
    val resendSeconds = remember { mutableIntStateOf(0) }
    // Drives resendSeconds, which CodeRow reads to disable and relabel its send button.
    Countdown(resendSeconds)
    // Every mode switch goes through changeMode, which gets the two flags, the target values and
    // every field and message holder together.
    fun mode(enabled: Boolean, setup: Boolean) =
        changeMode(passwordMode, setupPassword, password, confirmation, code, verificationId, loginMessage, enabled, setup)
    // Combines the local sign-in flag with the store's account flag. It locks the password fields
    // and the login button, but not the phone field or the code row.
    val busy = signingIn.value || store.state.accountBusy
    AppPage {
        PageTitle(AppContract.Copy.LOGIN_TITLE, onBack = LoginAccountBack(store))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(AppContract.Copy.LOGIN_DESCRIPTION, color = QColors.Secondary, fontSize = 13.sp)
            AppCard {
                Text(if (setupPassword.value) "设置登录密码" else AppContract.Copy.LOGIN_CARD, fontWeight = FontWeight.Bold)
                Row {
                    // Code login can be chosen only from password mode. Password login also stays
                    // enabled during setup, so the user can leave setup and return to plain
                    // password login.
                    TextButton(onClick = { mode(false, false) }, enabled = passwordMode.value) { Text("验证码登录") }
                    TextButton(onClick = { mode(true, false) }, enabled = !passwordMode.value || setupPassword.value) { Text("密码登录") }
                }
                OutlinedTextField(
                    phone.value, { phone.value = it.filter(Char::isDigit).take(11) }, Modifier.fillMaxWidth(),
                    label = { Text("手机号") }, prefix = `ComposableSingletons$ZenrirexAppKt`.`lambda$-793238876`, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                if (passwordMode.value) {
                    SecretField(password.value, if (setupPassword.value) "新密码" else "登录密码", !busy) { password.value = it }
                    if (setupPassword.value) SecretField(confirmation.value, "确认密码", !busy) { confirmation.value = it }
                }
                // The code row shows in code login and in password setup; only plain password
                // login hides it.
                if (!passwordMode.value || setupPassword.value) {
                    CodeRow(code.value, resendSeconds.intValue, sendingCode.value, { code.value = it }) {
                        scope.launch {
                            sendVerificationCode(store, sendingCode, loginMessage, privacyAccepted, setupPassword, password, confirmation, phone, verificationId, resendSeconds)
                        }
                    }
                }
                // In plain password login, both buttons enter setup mode. In setup mode, one
                // button returns to plain password login.
                if (passwordMode.value && !setupPassword.value) {
                    Row {
                        TextButton(onClick = { mode(true, true) }, content = `ComposableSingletons$ZenrirexAppKt`.`lambda$-968326747`)
                        TextButton(onClick = { mode(true, true) }, content = `ComposableSingletons$ZenrirexAppKt`.`lambda$-2097030450`)
                    }
                } else if (setupPassword.value) {
                    TextButton(onClick = { mode(true, false) }, content = `ComposableSingletons$ZenrirexAppKt`.`lambda$-1484079755`)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox state is handed to both helper coroutines, so any privacy check
                    // happens there rather than in the button's enabled flag.
                    Checkbox(privacyAccepted.value, { privacyAccepted.value = it })
                    Text("我已阅读并同意", fontSize = 13.sp)
                    TextButton(onClick = { store.navigate(Screen.Terms) }, content = `ComposableSingletons$ZenrirexAppKt`.termsButton)
                    TextButton(onClick = { store.navigate(Screen.Privacy) }, content = `ComposableSingletons$ZenrirexAppKt`.privacyButton)
                }
                loginMessage.value?.let { Text(it, color = QColors.Danger) }
                store.state.accountError?.let { Text(it, color = QColors.Danger) }
                // The label follows only the local signingIn flag, while enabled follows busy,
                // which also covers store.state.accountBusy.
                PrimaryButton(if (signingIn.value) "登录中…" else "登录", {
                    scope.launch {
                        signInWithPhone(store, preferences, signingIn, loginMessage, privacyAccepted, passwordMode, setupPassword, phone, password, verificationId, code, confirmation)
                    }
                }, !busy, Modifier.fillMaxWidth())
            }
        }
    }
}

/** Nickname and an optional avatar from the gallery, then completeProfile. */
@Composable
fun ProfileScreen(store: AppState) {
    val context = LocalContext.current
    val state = store.state
    // The current nickname prefills the field once; later changes in the session do not overwrite
    // what is typed.
    var nickname by remember { mutableStateOf(state.session?.user?.nickname.orEmpty()) }
    var avatar by remember { mutableStateOf<ByteArray?>(null) }
    var avatarError by remember { mutableStateOf<String?>(null) }
    // GetContent hands back null when the user cancels, and a null uri leaves the earlier choice
    // and message untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The whole image is read into memory. A null stream or any exception gives null,
            // which also drops a previously chosen avatar and shows the error; a successful read
            // clears the error.
            avatar = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            avatarError = if (avatar == null) "无法读取这张图片，请重新选择。" else null
        }
    }
    AppPage {
        PageTitle("完善资料")
        AppCard {
            Text("设置昵称后即可使用团队档期", color = QColors.Secondary)
            OutlinedTextField(
                nickname, { nickname = it.take(AppContract.Limits.NICKNAME) }, Modifier.fillMaxWidth(),
                enabled = !state.busy, label = `ComposableSingletons$ZenrirexAppKt`.`lambda$42363645`, singleLine = true,
            )
            TextButton(onClick = { picker.launch("image/*") }, enabled = !state.busy) { Text(if (avatar == null) "选择头像（可选）" else "已选择头像，点击更换") }
            avatarError?.let { Text(it, color = QColors.Danger) }
            state.accountError?.let { Text(it, color = QColors.Danger) }
            if (state.busy) CircularProgressIndicator()
            // The nickname is sent trimmed, and a blank one keeps the button disabled, so "  " can
            // never be submitted. The avatar may be null.
            PrimaryButton("完成", { store.completeProfile(nickname.trim(), avatar) }, nickname.isNotBlank() && !state.busy, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Shows the nickname and masked phone, edits the nickname, links to notifications, the password,
 * terms and privacy, and signs out after a confirmation dialog.
 */
@Composable
fun PersonalCenterScreen(store: AppState) {
    val state = store.state
    val user = state.session?.user
    // Keyed on the stored nickname, so when it changes in the session the field resets to the new
    // value and drops any unsaved edit.
    var nickname by remember(user?.nickname) { mutableStateOf(user?.nickname.orEmpty()) }
    var confirmSignOut by remember { mutableStateOf(false) }
    AppPage {
        PageTitle("我的", onBack = store.accountBackReference())
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            AppCard {
                `ComposableSingletons$ZenrirexAppKt`.`lambda$-1684771589`("昵称", user?.nickname.orEmpty())
                `ComposableSingletons$ZenrirexAppKt`.`lambda$-1684771589`("手机号", user?.maskedPhone.orEmpty())
            }
            AppCard {
                OutlinedTextField(
                    nickname, { nickname = it.take(AppContract.Limits.NICKNAME) }, Modifier.fillMaxWidth(),
                    enabled = !state.busy, label = `ComposableSingletons$ZenrirexAppKt`.`lambda$-1939404972`, singleLine = true,
                )
                // Enabled only when the trimmed text differs from the current nickname. "Ann "
                // against "Ann" stays disabled, and so does a blank field.
                PrimaryButton("修改昵称", { store.updateNickname(nickname.trim()) }, nickname.isNotBlank() && nickname.trim() != user?.nickname && !state.busy)
            }
            AppCard {
                MenuRow("消息中心") { store.navigate(Screen.Notifications) }
                MenuRow("登录密码") { store.navigate(Screen.PasswordSettings) }
                MenuRow("用户协议") { store.navigate(Screen.Terms) }
                MenuRow("隐私政策") { store.navigate(Screen.Privacy) }
            }
            AppCard {
                Text(AppContract.ACCOUNT_RIGHTS_NOTICE, color = QColors.Secondary, fontSize = 13.sp)
                Text(AppContract.ACCOUNT_RETENTION_NOTICE, color = QColors.Secondary, fontSize = 13.sp)
            }
            state.accountError?.let { Text(it, color = QColors.Danger) }
            TextButton(onClick = { confirmSignOut = true }, modifier = Modifier.fillMaxWidth(), content = `ComposableSingletons$ZenrirexAppKt`.`lambda$914809894`)
        }
    }
    // The flag is cleared before signOut runs, so the dialog closes whatever that call does next.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = { TextButton(onClick = { confirmSignOut = false; store.signOut() }, content = `ComposableSingletons$ZenrirexAppKt`.`lambda$914809894`) },
            dismissButton = { TextButton(onClick = { confirmSignOut = false }, content = `ComposableSingletons$ZenrirexAppKt`.`lambda$-1378271132`) },
            title = `ComposableSingletons$ZenrirexAppKt`.`lambda$733760127`,
            text = `ComposableSingletons$ZenrirexAppKt`.`lambda$-412780386`,
        )
    }
}

@Composable
fun PasswordSettingsScreen(store: AppState) {
    val state = store.state
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val countdown = remember { mutableIntStateOf(0) }
    Countdown(countdown)
    // Runs once each time the screen enters composition, to fill state.passwordConfigured and
    // state.checkingPassword.
    LaunchedEffect(Unit) { store.checkPassword() }
    AppPage {
        PageTitle("登录密码", onBack = store.accountBackReference())
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            AppCard {
                Text(
                    when (state.passwordConfigured) {
                        true -> "已设置登录密码，可通过短信验证码修改"
                        false -> "尚未设置登录密码，设置后可使用手机号和密码登录"
                        null -> if (state.checkingPassword) "正在检查密码状态…" else "密码状态未知"
                    },
                    color = QColors.Secondary,
                )
                // The fields lock while saving but stay editable while a code is being sent.
                SecretField(password.value, "新密码", !saving.value) { password.value = it }
                SecretField(confirmation.value, "确认密码", !saving.value) { confirmation.value = it }
                CodeRow(code.value, countdown.intValue, sending.value, { code.value = it }) {
                    scope.launch { sendPasswordCodeCoroutine(store, sending, message, password, confirmation, countdown) }
                }
                message.value?.let { Text(it, color = QColors.Danger) }
                state.accountError?.let { Text(it, color = QColors.Danger) }
                // Enabled once the code has six characters, which CodeRow guarantees are digits.
                // The password and confirmation are not compared here; they go to
                // setPasswordCoroutine as holders.
                PrimaryButton(if (saving.value) "设置中…" else "设置密码", {
                    scope.launch { setPasswordCoroutine(store, saving, message, password, confirmation, code) }
                }, !saving.value && code.value.length == 6, Modifier.fillMaxWidth())
            }
        }
    }
}

/** 用户协议 / 隐私政策; back returns to the screen that opened it. */
@Composable
fun LegalScreen(store: AppState, terms: Boolean) {
    AppPage {
        // The title and body depend only on terms. Back uses LegalAccountBack with the store.
        PageTitle(if (terms) "用户协议" else "隐私政策", onBack = LegalAccountBack(store))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppCard {
                if (terms) {
                    // The app name and version come from AppContract, so the terms text follows
                    // them automatically.
                    Text("${AppContract.APP_NAME}（版本 ${AppContract.VERSION}）为演出从业者及其团队提供共享档期、行程、角色标签、记账统计、提醒和成员邀请服务。")
                    Text(AppContract.Copy.INVITATION_RULE)
                    Text(AppContract.ACCOUNT_RIGHTS_NOTICE)
                    Text(AppContract.ACCOUNT_RETENTION_NOTICE)
                } else {
                    Text(AppContract.Copy.LOGIN_DESCRIPTION)
                    Text("在你勾选同意隐私政策之前，本应用不会连接网络服务。")
                    Text("团队、行程、记账和提醒数据保存在云开发服务中，仅团队成员可见。扫码仅在本机识别二维码，不会上传相机画面或二维码内容。")
                    Text("开启App通知后，设备推送标识仅用于发送行程提醒，退出登录时会注销。")
                    Text(AppContract.ACCOUNT_RETENTION_NOTICE)
                }
            }
        }
    }
}
