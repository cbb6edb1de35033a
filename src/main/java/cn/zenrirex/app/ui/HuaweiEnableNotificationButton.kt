/*
 * Builds the click handler that turns push notifications on. On Android 13 and later it asks once
 * for the notification permission. When notifications are still off after that, or on older
 * versions, it opens the app's notification settings instead. When they are already allowed, it
 * enables push directly. The permission callback finishes the dialog path and drops any result if
 * the store's notification account generation changed meanwhile. The button below wires this
 * handler to a TextButton that is disabled while registration runs.
 */
package cn.zenrirex.app.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cn.zenrirex.app.AppState
import cn.zenrirex.app.notifications.HuaweiPushRuntime

@Composable
fun rememberEnableHuaweiNotifications(
    store: AppState,
    afterRequest: () -> Unit = {},
): () -> Unit {
    val context = LocalContext.current
    // Lets the launcher callback and the returned lambda call the newest afterRequest, even though
    // both were created in an earlier composition.
    val currentAfterRequest by rememberUpdatedState(afterRequest)
    // Set to the account generation when the dialog launches, so the callback can drop a result
    // that arrives after an account switch.
    var requestGeneration by remember { mutableLongStateOf(store.notificationAccountGeneration) }
    // Saved across recreation so the system dialog is offered only once; later taps with
    // notifications still off fall through to the settings branch.
    var requestedInComposition by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Ignore results that belong to a previous notification account.
        if (requestGeneration != store.notificationAccountGeneration) return@rememberLauncherForActivityResult
        if (granted) {
            HuaweiPushRuntime.enable(context, store)
        } else {
            store.setPushMessage("App通知未开启，可在系统设置中允许敲档期发送通知。")
        }
        // Runs after a grant or a denial, but never for a discarded result.
        currentAfterRequest()
    }

    return {
        when {
            Build.VERSION.SDK_INT >= 33 && !HuaweiPushRuntime.allowed(context) && !requestedInComposition -> {
                requestGeneration = store.notificationAccountGeneration
                requestedInComposition = true
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            !HuaweiPushRuntime.allowed(context) -> {
                store.setPushMessage("请在系统设置中允许敲档期发送通知，返回后再点击开启。")
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
                // Called at once, before the user returns from settings, so push is not enabled on
                // this path.
                currentAfterRequest()
            }
            else -> {
                HuaweiPushRuntime.enable(context, store)
                currentAfterRequest()
            }
        }
    }
}

@Composable
fun HuaweiEnableNotificationButton(store: AppState) {
    val enableNotifications = rememberEnableHuaweiNotifications(store)
    TextButton(
        onClick = enableNotifications,
        enabled = !store.state.notifications.registering,
    ) { enableNotificationLabel() }
}
