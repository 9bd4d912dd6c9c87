package com.brivarix.app.testing

import android.content.Context
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers

/**
 * WorkManager for tests (work-testing is not served for the WorkManager this app uses): work that
 * the app enqueues is recorded in WorkManager's database but never started, and a test runs a
 * worker's doWork itself with [run].
 */
object Workers {
    private val direct = Executor { it.run() }

    fun initWorkManager(context: Context) {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(
                context,
                Configuration.Builder().setExecutor {}.setTaskExecutor(Executors.newSingleThreadExecutor()).build(),
            )
        }
    }

    suspend inline fun <reified W : CoroutineWorker> run(context: Context, input: Data = Data.EMPTY, attempt: Int = 0) =
        W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, parameters(input, attempt)).doWork()

    fun parameters(input: Data, attempt: Int): WorkerParameters {
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        return WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0, direct,
            Dispatchers.Unconfined, WorkManagerTaskExecutor(direct), androidx.work.DefaultWorkerFactory,
            ProgressUpdater { _, _, _ -> done() }, ForegroundUpdater { _, _, _ -> done() },
        )
    }
}
