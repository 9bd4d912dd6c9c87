package com.brivarix.app.remote

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Agenda e recupera o disparo noturno do envio por AlarmManager.
 *
 * O alarme apenas reativa o aplicativo perto do horário configurado; o envio em si é enfileirado no
 * WorkManager como trabalho único com `KEEP`.
 */
internal object RemoteNightlyAlarmScheduler {
    private const val TAG = "BrivaRixNightlyAlarm"
    const val ACTION: String = "com.brivarix.app.remote.NIGHTLY_ALARM"
    const val UNIQUE_WORK_NAME: String = "brivarix-nightly-batch-alarm"

    private const val REQUEST_CODE: Int = 4021

    /**
     * The request code, action and receiver are always the same, so arm replaces any earlier alarm
     * and cancel matches it. FLAG_UPDATE_CURRENT keeps a single PendingIntent.
     */
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, RemoteNightlyAlarmReceiver::class.java).setAction(ACTION)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Only one alarm is pending at a time, and each call replaces it. AlarmManager failures are
     * logged, not thrown.
     */
    fun arm(context: Context, now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())) {
        val trigger = proximoDisparo(now)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching {
            // setAndAllowWhileIdle can fire during Doze but is inexact, so the trigger time is a
            // lower bound.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                trigger.toInstant().toEpochMilli(),
                pendingIntent(context)
            )
            Log.i(TAG, "alarme armado para $trigger")
            RemoteBlackBox.log(RemoteBlackBox.EVENTS, "alarm_armed", "at" to trigger.toString())
        }.onFailure { Log.w(TAG, "nao foi possivel armar o alarme", it) }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { alarmManager.cancel(pendingIntent(context)) }
    }

    /**
     * Próximo disparo local. Dentro da janela, agenda nova tentativa após [retryMinutes]; fora dela,
     * agenda a próxima meia-noite.
     */
    internal fun proximoDisparo(
        now: ZonedDateTime,
        withinWindow: (LocalTime) -> Boolean = RemoteTestMode::withinWindow,
        retryMinutes: Long = RemoteTestMode.getRetryMinutes()
    ): ZonedDateTime {
        // Inside the window the retry counts from now: 01:10 with 15 minutes gives 01:25.
        if (withinWindow(now.toLocalTime())) {
            return now.plusMinutes(retryMinutes)
        }
        // If the start of today is not after now, tomorrow's is used: 14:00 Monday gives 00:00
        // Tuesday.
        val startToday = now.toLocalDate().atTime(0, 0).atZone(now.zone)
        return if (startToday.isAfter(now)) startToday else startToday.plusDays(1)
    }

    /** Estado atual do aparelho e da fila no momento da consulta. */
    internal fun snapshot(
        context: Context,
        now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())
    ): NightlyAlarmSnapshot {
        // A null receiver reads the sticky battery broadcast without registering anything. A
        // missing status counts as not charging.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = connectivity?.activeNetwork?.let(connectivity::getNetworkCapabilities)
        // The network must be both unmetered and validated. No active network gives false.
        val unmetered = capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // An unreadable queue counts as no backlog. Any entry in a state other than these three is
        // active.
        val backlogAtivo = runCatching {
            RemoteQueueStore(File(context.filesDir, RemoteSyncWorker.QUEUE_FILE_NAME)).load()
        }.getOrDefault(emptyList())
            .any { it.state !in setOf(RemoteItemState.STORED.name, RemoteItemState.FAILED_PERMANENT.name, RemoteItemState.SUPPRESSED.name) }
        // screenInteractive is null when PowerManager is unavailable.
        return NightlyAlarmSnapshot(
            withinWindow = RemoteTestMode.withinWindow(now.toLocalTime()),
            charging = charging,
            screenInteractive = powerManager?.isInteractive,
            unmeteredNetwork = unmetered,
            hasPendingWork = backlogAtivo,
            requiresScreenOff = RemoteTestMode.requiresScreenOff
        )
    }

    internal fun enqueueUploadNow(context: Context) {
        // Constraints.NONE because the alarm already picked the moment. KEEP leaves an existing
        // batch with this name in place, so repeated alarms do not stack.
        val request = OneTimeWorkRequestBuilder<NightlyMediaBatchWorker>()
            .setConstraints(Constraints.NONE)
            .setInputData(workDataOf(NightlyMediaBatchWorker.TRIGGERED_BY_ALARM to true))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request
        )
        RemoteBlackBox.log(
            RemoteBlackBox.EVENTS,
            "alarm_enqueue_upload",
            "work" to UNIQUE_WORK_NAME,
            "policy" to "KEEP",
            "requestId" to request.id.toString()
        )
    }
}
