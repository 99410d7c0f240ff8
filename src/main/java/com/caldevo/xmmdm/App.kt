/*
 * Sets up the helpers when the process starts, in this order: cache, storage authority, then the
 * log directory under external applog, set before the logger's init. Only after that does it start
 * the DMD service and the watchdog.
 */
package com.caldevo.xmmdm

import android.app.Application
import com.caldevo.droidutil.AppCache
import com.caldevo.droidutil.AppLogger
import com.caldevo.droidutil.store.QStore

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        AppCache.init(this)
        QStore.init(this)
        AppLogger.setDir(QStore.getExternalFilesPath(this, "applog"))
        AppLogger.init()
        DMDWatchDog.init()

        DMDService.start(this)
        DMDWatchDog.start()
    }
}
