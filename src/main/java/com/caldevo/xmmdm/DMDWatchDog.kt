/*
 * Schedules a repeating wake-up alarm on elapsed real time that starts DMDService every fifteen
 * minutes, so each alarm reruns its version check. AppCache must be initialised before init, and
 * init must run before start, because start uses the alarm manager and the pending intent that
 * init stores.
 */
package com.caldevo.xmmdm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.caldevo.droidutil.AppCache

/**
 * 定时重新启动 DMDService, 服务被杀后能恢复, 版本检查也会重复
 */
object DMDWatchDog {
    private const val INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES
    private lateinit var alarmManager: AlarmManager
    private lateinit var restart: PendingIntent

    fun init() {
        val context = AppCache.appContext
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        restart = PendingIntent.getService(
            context, 0, Intent(context, DMDService::class.java), PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun start() {
        alarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, restart
        )
    }
}
