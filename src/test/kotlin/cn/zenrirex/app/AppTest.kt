/*
 * Shared base for the Robolectric UI tests: each test gets a fresh CloudBaseServer from
 * CloudBaseHarness and launches MainActivity on a fixed tall window. Tests interact only through
 * the helpers. tap, type and see find Compose nodes by text and poll with a bounded wait, and
 * settle pumps the manually driven compose clock, the main looper and real time so that server
 * replies can arrive. startServer must run before launch, and launch must run before anything
 * reads scenario or appState. signUp, smsLogin and confirmSignOut bundle the common login steps
 * that subclasses reuse.
 */
package cn.zenrirex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cn.zenrirex.stubs.cloudbase.CloudBaseHarness
import cn.zenrirex.stubs.cloudbase.CloudBaseServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicInteger

/** Launches MainActivity against the CloudBase stand-in and drives its screens by their texts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
abstract class AppTest {
    /**
     * Runs what the compose rule leaves on the main looper as it ends: an effect cancelled at close writes state, which
     * posts a message to Compose's UI dispatcher. The host drops it when it resets the looper, and that dispatcher
     * would never run again in this JVM.
     */
    @get:Rule(order = 0) val mainLooperAfterCompose = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    /** Effects resume on the main thread (a standard test dispatcher), as on a phone, not on the thread that got the reply. */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * Replaced by startServer before every test, so no data carries over between tests.
     */
    lateinit var server: CloudBaseServer
    /**
     * Null until the first launch; launch and close both close it.
     */
    var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Set on every launch from that activity's ViewModelProvider, so it always refers to the most
     * recently launched activity's AppState.
     */
    lateinit var appState: AppState

    @Before fun startServer() {
        server = CloudBaseHarness.start()
        // With autoAdvance off, compose time moves only through settle or explicit advanceTimeBy
        // calls, which keeps countdowns and delays deterministic.
        rule.mainClock.autoAdvance = false
        // AndroidViewModelFactory caches the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs before the order-0 rule drains the main looper, so work posted while the activity
     * closes still gets run.
     */
    @After fun close() { scenario?.close() }

    /** A phone number no other test has used on this server. */
    fun newPhone() = "139%08d".format(phones.incrementAndGet() + (System.nanoTime() % 1000) * 10000)

    fun launch(link: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // With a link, the start intent looks like a tapped deep link: ACTION_VIEW with the link
        // as its data.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        // Only one activity runs at a time. Relaunching after close is how tests check what
        // survives a restart.
        scenario?.close()
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { appState = it.viewModels() }
        // Lets the first frames and startup calls run before the test looks at the screen.
        settle()
    }

    /** Hands [link] to the running activity (singleTop) through onNewIntent, as a tapped link reaches it. */
    fun deliver(link: String) = scenario!!.onActivity {
        val started = it.intent
        // Delivers the link through onNewIntent on the live activity instead of starting a new
        // one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        it.intent = started // ActivityScenario finds its activity by the starting intent
    }

    /** Runs frames, the main looper and replies from the server for a while. */
    fun settle(rounds: Int = 5) = repeat(rounds) {
        // Each round moves compose time by 50 ms, drains the main looper, then waits 10 ms of real
        // time for replies from other threads. The default five rounds are 250 ms of compose time.
        rule.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits (bounded) until the text shows. */
    fun see(text: String, substring: Boolean = false) {
        // The deadline is ten seconds of wall time. Each miss runs one more settle round, and a
        // failure message lists everything on screen.
        val end = System.currentTimeMillis() + 10_000
        while (!has(text, substring)) {
            check(System.currentTimeMillis() < end) { "never showed: $text\n" + shown() }
            settle(1)
        }
    }

    /**
     * Visits every semantics root, and dialogs are separate roots. Each tree is walked depth first
     * to collect its Text values; texts are joined with " | " and roots with line breaks.
     */
    fun shown(): String = rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().joinToString("\n") { root ->
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }.orEmpty().map { it.text } + n.children.flatMap(::walk)
        walk(root).joinToString(" | ")
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        see(text, substring)
        // When several nodes carry the text, the first one found is used.
        return rule.onAllNodesWithText(text, substring)[0]
    }

    fun tap(text: String, substring: Boolean = false) {
        node(text, substring).performClick()
        settle()
    }

    /** Types into the text field whose label is [label]. */
    fun type(label: String, value: String) {
        see(label)
        // Needs exactly one editable node that shows the label. Its whole content is replaced
        // rather than appended to.
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
        settle()
    }

    /** Ticks the privacy box on Login. */
    fun acceptPrivacy() {
        // onNode requires a single toggleable node, so this works only on a screen with exactly
        // one checkbox.
        rule.onNode(isToggleable()).performClick()
        settle()
    }

    /** SMS sign-up of a new number through the Login and Profile screens; ends where the app goes next. */
    fun signUp(phone: String = newPhone(), nickname: String = "小林"): String {
        // Ends wherever the app goes after the profile: the teams list for a plain sign-up, or a
        // pending invitation's page.
        tap("登录")
        see(cn.zenrirex.app.core.AppContract.Copy.LOGIN_CARD)
        smsLogin(phone)
        see("设置昵称后即可使用团队档期")
        type("昵称", nickname)
        tap("完成")
        return phone
    }

    /** Phone and its SMS code on Login (ticking the privacy box), then 登录. */
    fun smsLogin(phone: String) {
        see("获取验证码")
        acceptPrivacy()
        type("手机号", phone)
        tap("获取验证码")
        // The countdown shows once the code was sent, so lastCode is read only after that.
        see("秒后重发", substring = true)
        type("短信验证码", server.lastCode(phone)!!)
        tap("登录")
    }

    /** 退出登录 on 我的 and its confirm dialog. */
    fun confirmSignOut() {
        tap("退出登录")
        see("确认退出当前账号？")
        // The second match is the dialog's button; the first is the one on the page that was just
        // tapped.
        rule.onAllNodesWithText("退出登录")[1].performClick()
        settle()
    }

    /**
     * Lives in the companion object, so within one run the counter never repeats across tests.
     */
    companion object { private val phones = AtomicInteger() }
}

private fun MainActivity.viewModels(): AppState =
    androidx.lifecycle.ViewModelProvider(this)[AppState::class.java]

/** Waits (bounded) until [condition] holds on screen. */
fun AppTest.until(what: String, condition: () -> Boolean) {
    // Same bounded polling as see, but for any condition, such as a state check.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "never happened: $what\n" + shown() }
        settle(1)
    }
}
