/*
 * Each start command calls AppUpdaterUtil.bgCheck; START_STICKY asks the system to recreate the
 * service after it is killed, and start launches it from any context.
 */
package com.caldevo.xmmdm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * 常驻服务, 每次启动检查孩子端新版本
 */
class DMDService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppUpdaterUtil.bgCheck()
        return START_STICKY
    }

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, DMDService::class.java))
        }
    }
}
