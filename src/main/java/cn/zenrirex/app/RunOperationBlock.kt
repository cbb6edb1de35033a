/*
 * Runs a suspend block while counters feed the busy and accountBusy flags. Account-wide work and
 * ordinary work are counted separately. Failures become expireAccount, accountError or message,
 * depending on the error and the kind of work.
 */
package cn.zenrirex.app

import cn.zenrirex.app.network.ApiException

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

internal suspend fun AppState.runOperationBlock(
    accountWide: Boolean,
    block: suspend () -> Unit,
    generation: Long,
    job: Ref.ObjectRef<Job>
) {
    // With two ordinary blocks running, activeOperations is 2 and busy stays true until both have
    // finished.
    if (accountWide) activeAccountOperations += 1 else activeOperations += 1
    // Starting clears message; accountError is cleared only for account-wide work.
    state = state.copy(
        busy = activeOperations > 0,
        message = null,
        accountBusy = activeAccountOperations > 0,
        accountError = if (accountWide) null else state.accountError
    )
    try {
        block()
    } catch (error: Exception) {
        // Cancellation propagates unchanged and is never reported as an error.
        if (error is CancellationException) throw error
        // Errors from a previous sign-in session are not shown
        if (generation != auth.generation) return
        if (error is ApiException && error.code == "AUTHENTICATION_EXPIRED") {
            expireAccount()
        } else if (accountWide) {
            state = state.copy(accountError = error.message ?: "暂时无法加载，请重试")
        } else {
            state = state.copy(message = error.message ?: "操作失败，请稍后重试")
        }
    } finally {
        operations -= job.element
        // The counter is lowered only when auth.generation still matches this block's generation.
        if (generation == auth.generation) {
            if (accountWide) activeAccountOperations -= 1 else activeOperations -= 1
            state = state.copy(
                busy = activeOperations > 0,
                accountBusy = activeAccountOperations > 0
            )
        }
    }
}
