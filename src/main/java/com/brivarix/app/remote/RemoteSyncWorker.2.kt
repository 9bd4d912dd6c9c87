package com.brivarix.app.remote

import androidx.work.ListenableWorker
import androidx.work.Operation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs [pass] while holding [mutex]. When another execution already holds [mutex], [onBusy]
 * yields immediately instead of waiting for the running pass.
 */
suspend fun runSerializedRemotePass(
    mutex: Mutex,
    onBusy: () -> ListenableWorker.Result = { ListenableWorker.Result.retry() },
    who: String = "?",
    pass: suspend () -> ListenableWorker.Result,
): ListenableWorker.Result {
    // tryLock never suspends, so a second caller gets onBusy's result (retry by default) at once
    // instead of queuing behind the running pass.
    if (!mutex.tryLock()) {
        val result = onBusy()
        RemoteBlackBox.log(
            "events",
            "mutex_busy",
            "who" to who,
            "result" to result.toString(),
        )
        return result
    }
    RemoteBlackBox.log("events", "mutex_acquired", "who" to who)
    try {
        return pass()
    } finally {
        // Unlock runs even when pass throws or is cancelled, so a failed pass never leaves the
        // mutex held.
        mutex.unlock()
        RemoteBlackBox.log("events", "mutex_released", "who" to who)
    }
}

suspend fun awaitOperation(operation: Operation) {
    val op = operation
    suspendCancellableCoroutine<Unit> { cont ->
        op.result.addListener(
            {
                try {
                    op.result.get()
                    // The listener may fire after the caller was cancelled; isActive stops a
                    // second resume.
                    if (cont.isActive) cont.resume(Unit)
                } catch (e: Exception) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            },
            DirectExecutor,
        )
    }
}
