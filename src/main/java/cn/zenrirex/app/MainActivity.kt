/*
 * Hosts the Compose UI over a shared AppState view model and sends incoming link URIs to
 * notification or team-invitation handling. A fresh creation sets the task appearance, attaches
 * the push runtime, handles the launch link, sets content, then bootstraps state. Later links
 * arrive through onNewIntent, and the push runtime is resumed on each resume and detached on
 * destroy.
 */
package cn.zenrirex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import cn.zenrirex.app.notifications.HuaweiPushRuntime
import cn.zenrirex.app.notifications.NotificationLink
import cn.zenrirex.app.scan.ScanAction
import cn.zenrirex.app.ui.ZenrirexApp
import cn.zenrirex.app.ui.ZenrirexTheme

class MainActivity : ComponentActivity() {
    private val appState: AppState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTaskDescription(appTaskAppearance(this))
        enableEdgeToEdge()
        HuaweiPushRuntime.attach(applicationContext, appState)
        // Skipped on recreation so that a restored activity does not replay its launch link.
        if (savedInstanceState == null) acceptDeepLink(intent)
        setContent { ZenrirexTheme { ZenrirexApp(appState) } }
        if (savedInstanceState == null) appState.bootstrap()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see the newest link.
        setIntent(intent)
        acceptDeepLink(intent)
    }

    private fun acceptDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // A URI that parses as a notification link wins. Scan parsing runs only otherwise, and
        // only team invitations are acted on.
        NotificationLink.parse(uri.toString())?.let {
            appState.openNotification(it)
            return
        }
        val action = ScanAction.parse(uri.toString())
        if (action is ScanAction.TeamInvitation) {
            appState.handleInvitation(action.token)
        }
    }

    override fun onResume() {
        super.onResume()
        HuaweiPushRuntime.resume(applicationContext, appState)
    }

    override fun onDestroy() {
        HuaweiPushRuntime.detach(appState)
        super.onDestroy()
    }
}
