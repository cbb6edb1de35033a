/*
 * Runs one invitation action inside a shared error and cleanup wrapper. The block receives a
 * currency check built from the sequence, epoch and team id. Errors from stale operations are
 * dropped. Expired authentication signs the account out, and any other failure is shown as the
 * invitation error. Cleanup always removes the job and clears the busy flag.
 */
package cn.zenrirex.app

import cn.zenrirex.app.network.ApiException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal suspend fun AppState.invitationOperation(
    block: suspend (() -> Boolean) -> Unit,
    jobRef: Ref.ObjectRef<Job>,
    sequence: Long,
    epoch: Long,
    teamId: String
) {
try {
        block(InvitationOperationCheck(this, sequence, epoch, teamId))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A stale operation drops its error silently, and the finally block still runs.
        if (!invitationOperationCurrent(sequence, epoch, teamId)) return
        if (error is ApiException && error.code == "AUTHENTICATION_EXPIRED") {
            expireAccount()
        } else {
            state = state.copy(invitationError = error.message ?: "操作失败，请稍后重试")
        }
    } finally {
        finishInvitation(jobRef, sequence, epoch)
    }
}

private fun AppState.finishInvitation(jobRef: Ref.ObjectRef<Job>, sequence: Long, epoch: Long) {
    // The job must already be stored in jobRef. It is removed even for stale operations, before
    // the currency check below.
    operations.remove(
        jobRef.element ?: throw UninitializedPropertyAccessException("lateinit property job has not been initialized")
    )
    // Only the latest invitation operation of the current session clears the busy flag.
    if (sequence != invitationSequence || epoch != auth.generation) return
    state = state.copy(invitationBusy = false)
}
