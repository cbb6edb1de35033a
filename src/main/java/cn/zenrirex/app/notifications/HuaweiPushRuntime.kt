/*
 * Keeps this app's Huawei push registration in step with an AppState. It stores an on/off flag and
 * a device id in the "huawei_push" preferences, creates the reminder channel, and fetches an HMS
 * token on an IO thread, passing it to the store's registerPushDevice. attach wires the store so a
 * ready session calls resume and a cleared session calls clear. A generation counter, raised by
 * each token request and each clear, together with the store's account generation, lets stale
 * results be dropped. A mutex makes token fetches and deletions run one at a time.
 */
package cn.zenrirex.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import cn.zenrirex.app.AppState
import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.app.privacy.PrivacyConsentStore
import com.huawei.agconnect.AGConnectInstance
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object HuaweiPushRuntime {
    const val CHANNEL = "qdq_reminders_v1"

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs a
     * launched block at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val tokenOperations = Mutex()
    /**
     * Held weakly so this singleton does not keep the store alive. received and failed read it and
     * do nothing once it has been cleared.
     */
    private var reference = WeakReference<AppState?>(null)
    private var context: Context? = null
    /**
     * Each fetch keeps the value it raised this to and acts only if it is still current.
     */
    private var generation = 0L

    private fun preferences(c: Context) = c.getSharedPreferences("huawei_push", Context.MODE_PRIVATE)

    /**
     * A channel that does not exist yet counts as allowed, so the check can pass before enable
     * creates it. Only a channel set to IMPORTANCE_NONE, or notifications off for the whole app,
     * blocks.
     */
    fun allowed(c: Context): Boolean {
        val system = c.getSystemService(NotificationManager::class.java)
        val app = NotificationManagerCompat.from(c).areNotificationsEnabled()
        return app && system.getNotificationChannel(CHANNEL).let { channel ->
            channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }
    }

    fun attach(c: Context, store: AppState) {
        context = c.applicationContext
        reference = WeakReference(store)
        // The saved device_id is restored here and saved again by the callback below, so it
        // survives restarts until clear wipes the preferences.
        store.restoreNotificationDevice(preferences(c).getString("device_id", null))
        store.onNotificationDeviceRegistered = { preferences(c).edit().putString("device_id", it).apply() }
        store.onNotificationSessionReady = { resume(c, store) }
        store.onNotificationSessionCleared = { clear(c) }
    }

    /**
     * The identity check stops an old store that detaches late from dropping a newer one that was
     * attached.
     */
    fun detach(store: AppState) {
        if (reference.get() === store) reference.clear()
    }

    /**
     * Returns silently when consent, the enabled flag or sign-in is missing. Only a lack of
     * notification permission shows a message.
     */
    fun resume(c: Context, store: AppState) {
        if (!PrivacyConsentStore(c).accepted) return
        // Re-attaches when the weak reference was cleared or points at another store.
        if (reference.get() !== store) attach(c, store)
        if (!preferences(c).getBoolean("enabled", false) ||
            store.state.session?.status != AuthStatus.AUTHENTICATED
        ) return
        if (!allowed(c)) {
            store.setPushMessage("请在系统设置中允许敲档期发送通知，返回后再点击开启。")
            return
        }
        requestToken(c, store)
    }

    fun enable(c: Context, store: AppState) {
        if (!PrivacyConsentStore(c).accepted) {
            store.setPushMessage("请先阅读并同意隐私政策。")
            return
        }
        if (store.state.session?.status != AuthStatus.AUTHENTICATED) {
            store.setPushMessage("请先登录后开启App通知。")
            return
        }
        // The channel is created before allowed() runs, so that check sees the real channel.
        // Android keeps the importance and sound of an existing channel when it is created again.
        val system = c.getSystemService(NotificationManager::class.java)
        system.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "行程与团队提醒",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "行程提醒和团队动态通知"
                setSound(
                    Uri.parse("android.resource://${c.packageName}/raw/qdq_knock"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build(),
                )
            },
        )
        if (!allowed(c)) {
            store.setPushMessage("请在系统设置中允许敲档期发送通知，返回后再点击开启。")
            return
        }
        // The flag is saved only after permission is confirmed, so resume will not retry a request
        // the user blocked.
        preferences(c).edit().putBoolean("enabled", true).apply()
        requestToken(c, store)
    }

    private fun requestToken(c: Context, store: AppState) {
        if (!PrivacyConsentStore(c).accepted || !preferences(c).getBoolean("enabled", false)) return
        // Example: two quick calls capture 1 and 2. When the first fetch ends, generation is 2, so
        // its token is ignored.
        val current = ++generation
        val account = store.notificationAccountGeneration
        store.setPushMessage("正在连接App通知服务…")
        scope.launch {
            try {
                val token = tokenOperations.withLock {
                    withContext(Dispatchers.IO) {
                        // Consent is checked again inside the lock, because the wait for the mutex
                        // can be long.
                        PrivacyConsentStore(c).requireAccepted()
                        AGConnectInstance.initialize(c.applicationContext)
                        val appId = AGConnectServicesConfig.fromContext(c)
                            .getString("client/app_id")
                        // A missing app id throws here and is reported through the general catch
                        // below.
                        require(!appId.isNullOrBlank())
                        HmsInstanceId.getInstance(c).getToken(appId, "HCM")
                    }
                }
                // Results of superseded requests or of another account are dropped.
                if (generation == current && store.notificationAccountGeneration == account && token.isNotBlank()) {
                    store.registerPushDevice(token)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failed registration.
                throw error
            } catch (error: Exception) {
                if (generation == current && store.notificationAccountGeneration == account) {
                    store.setPushMessage("App推送登记失败，请稍后重试。")
                }
            }
        }
    }

    /**
     * Registers a token delivered from outside this object. There is no generation check, only the
     * current consent, flag and permission.
     */
    fun received(token: String) {
        scope.launch {
            val c = context ?: return@launch
            if (
                PrivacyConsentStore(c).accepted &&
                preferences(c).getBoolean("enabled", false) &&
                allowed(c)
            ) reference.get()?.registerPushDevice(token)
        }
    }

    fun failed() {
        scope.launch { reference.get()?.setPushMessage("App推送登记失败，请稍后重试。") }
    }

    private fun clear(c: Context) {
        // Raising the generation makes any fetch still in flight drop its result.
        val current = ++generation
        val wasEnabled = preferences(c).getBoolean("enabled", false)
        // This wipes both the enabled flag and the saved device_id.
        preferences(c).edit().clear().apply()
        NotificationManagerCompat.from(c).cancelAll()
        if (wasEnabled && PrivacyConsentStore(c).accepted) {
            scope.launch {
                tokenOperations.withLock {
                    // Skips deletion when another request or clear has started since then, because
                    // a newer token may be in use.
                    if (generation != current) return@withLock
                    try {
                        withContext(Dispatchers.IO) {
                            val appId = AGConnectServicesConfig.fromContext(c)
                                .getString("client/app_id")
                            if (!appId.isNullOrBlank()) {
                                HmsInstanceId.getInstance(c).deleteToken(appId, "HCM")
                            }
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Token deletion failures are ignored.
                    }
                }
            }
        }
    }

}
