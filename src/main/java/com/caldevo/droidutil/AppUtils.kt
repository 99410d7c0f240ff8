/*
 * Looks up an installed package through the context cached in AppCache, so AppCache.init must run
 * first; a package that is not installed yields -1.
 */
package com.caldevo.droidutil

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

object AppUtils {
    /**
     * 已安装应用的版本号，未安装返回 -1
     */
    fun getAppVersionCode(packageName: String): Int {
        return try {
            val info = AppCache.appContext.packageManager.getPackageInfo(packageName, 0)
            PackageInfoCompat.getLongVersionCode(info).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }
    }
}
