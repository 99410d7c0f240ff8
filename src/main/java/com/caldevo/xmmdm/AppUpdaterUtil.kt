/*
 * Compares the installed version of com.caldevo.watchdog with the server's version. If the
 * server's is newer, it downloads the package into external update_apps and passes it to
 * XMDeviceAdmin to install. bgCheck does this on the IO dispatcher through backGround, so errors
 * from the request, the download or the install are logged rather than thrown.
 */
package com.caldevo.xmmdm

import android.text.TextUtils
import com.caldevo.comp.assist.Downloader
import com.caldevo.droidutil.AppCache
import com.caldevo.droidutil.AppLogger
import com.caldevo.droidutil.AppUtils
import com.caldevo.droidutil.store.QStore
import com.caldevo.xmmdm.ennity.AppVersion
import com.caldevo.xmmdm.net.api.AppApi
import java.io.File
import kotlinx.coroutines.Dispatchers

object AppUpdaterUtil {

    /**
     * 后台检查新版本
     */
    fun bgCheck() {
        backGround(Dispatchers.IO) {
            doWork {
                val version = AppApi.getAppVersion(3)
                version?.let { check(it) }
            }
            catchError {
                it.printStackTrace()
                AppLogger.d("静默安装新版本失败 ${it.message}")
            }
        }
    }

    /**
     * 检查是否有新版本，有则去下载
     */
    suspend fun check(appVersion: AppVersion) {
        // 检查是否需要安装app
        val csVersion = AppUtils.getAppVersionCode("com.caldevo.watchdog")
        AppLogger.d("本地孩子端版本 ${csVersion}  最新版本 ${appVersion.versionCode}")

        // A local code of zero or less ends the check before any download.
        if (csVersion <= 0) return // 本地有问题
        // With a local 12 and a server 12, nothing happens; a server 13 goes on to download.
        if (appVersion.versionCode <= csVersion) return // 没有新版本

        val appUrl = appVersion.url

        //---------------- 下载---------------------
        // 目标地址
        val dir: String = QStore.getExternalFilesPath(AppCache.appContext, "update_apps")
        // The current milliseconds come before the URL's last segment, so .../app.apk is saved as
        // <millis>app.apk.
        val name: String = System.currentTimeMillis().toString() + File(appUrl).name
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(name)) {
            AppLogger.d("下载失败~")
            return
        }

        // 判断目录是否可用
        val fDir = File(dir)
        if (!fDir.exists()) {
            if (!fDir.mkdirs()) {
                AppLogger.d("下载失败~")
                return
            }
        }

        // 如果同名文件已经存在，先删除
        val f = File(dir, name)
        if (f.exists()) f.delete()

        // The progress callback is empty, and installation starts only after this call returns.
        Downloader.load(appUrl, f) { }

        //-----------  下载完成，安装  --------------------
        AppLogger.d("下载成功~")

        installApp(f.absolutePath)
    }

    private fun installApp(filePath: String) {
        XMDeviceAdmin.installPackage(filePath)
    }

}
