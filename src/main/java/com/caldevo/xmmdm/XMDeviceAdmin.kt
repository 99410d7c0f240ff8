/*
 * Device admin receiver whose companion installs an APK through a PackageInstaller session: it
 * copies the file into the session as base.apk, syncs it to disk and commits with a broadcast back
 * to this receiver that carries the result.
 */
package com.caldevo.xmmdm

import android.app.PendingIntent
import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageInstaller
import com.caldevo.droidutil.AppCache
import java.io.File

class XMDeviceAdmin : DeviceAdminReceiver() {
    companion object {
        /**
         * 通过 PackageInstaller 静默安装 apk, 安装结果发回本应用
         */
        fun installPackage(filePath: String) {
            val context = AppCache.appContext
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                File(filePath).inputStream().use { input ->
                    session.openWrite("base.apk", 0, -1).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
                // The session id is used as the request code, so each session gets its own pending
                // intent; it is mutable so the installer can add its status extras.
                val status = PendingIntent.getBroadcast(
                    context, sessionId, Intent(context, XMDeviceAdmin::class.java), PendingIntent.FLAG_MUTABLE
                )
                session.commit(status.intentSender)
            }
        }
    }
}
