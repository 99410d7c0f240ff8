/*
 * Builds directory paths under the app's internal, cache and external storage and turns files into
 * Uris that can be shared. init must run before getUriForFile, because it sets the authority
 * (package name plus ".QFileProvider") that FileProvider uses on API 24 and later. Older versions
 * get a plain file Uri instead. The path getters only join strings, except getExternalFilesPath,
 * which also creates a named subfolder.
 */
package com.caldevo.droidutil.store

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import androidx.core.content.FileProvider
import java.io.File

object QStore {

    /**
     * Stays empty until init runs; a FileProvider lookup with this empty value cannot match a
     * provider.
     */
    var authority: String = ""
        private set
    private const val Q_FILES_PATH = "/q-files-path"
    private const val Q_CACHE_PATH = "/q-cache-path"
    private const val Q_EXTERNAL_FILES_PATH = "q-external-files-path"
    private const val Q_EXTERNAL_CACHE_PATH = "/q-external-cache-path"
    private const val Q_EXTERNAL_FILE = "/q-external-file"

    fun init(context: Context) {
        authority = context.packageName + ".QFileProvider"
    }

    fun getUriForFile(file: File, context: Context): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context.applicationContext,
                authority,
                file
            )
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * Only joins the strings and creates nothing; for example, a filesDir of /data/x/files gives
     * /data/x/files/q-files-path.
     */
    fun getFilesPath(context: Context): String {
        return context.filesDir.absolutePath + Q_FILES_PATH
    }

    fun getCachePath(context: Context): String {
        return context.cacheDir.absolutePath + Q_CACHE_PATH
    }

    /**
     * With type "applog", this returns the app's external directory for q-external-files-path plus
     * /applog. It makes that one level with mkdir and ignores whether mkdir succeeds. A null or
     * empty type returns the base path. The !! throws if external storage gives no directory.
     */
    fun getExternalFilesPath(context: Context, type: String?): String {
        val path = context.getExternalFilesDir(Q_EXTERNAL_FILES_PATH)!!.absolutePath
        return if (!TextUtils.isEmpty(type)) {
            val childDirPath = path + "/" + type
            val f = File(childDirPath)
            if (!f.exists()) f.mkdir()
            childDirPath
        } else {
            path
        }
    }

    fun getExternalCachePath(context: Context): String {
        return context.externalCacheDir!!.absolutePath + Q_EXTERNAL_CACHE_PATH
    }

    fun getExternalFile(): String {
        return Environment.getExternalStorageDirectory().absolutePath + Q_EXTERNAL_FILE
    }

    /**
     * On API levels above Q, this uses the shared-storage path; otherwise it uses the app-specific
     * external base path.
     */
    fun checkGetExternalFile(context: Context): String {
        return if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) getExternalFile()
        else getExternalFilesPath(context, null)
    }
}
