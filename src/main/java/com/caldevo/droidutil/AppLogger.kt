/*
 * Logs to logcat and, once a directory is set, appends timestamped lines to app.log there; setDir
 * must run before init for init to create that directory.
 */
package com.caldevo.droidutil

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLogger {
    private const val TAG = "AppLogger"
    private var dir: String? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun setDir(dir: String) {
        this.dir = dir
    }

    fun init() {
        dir?.let { File(it).mkdirs() }
    }

    fun d(msg: String) = d(TAG, msg)

    /**
     * 打印到logcat，设置了目录后同时追加到 app.log
     */
    @Synchronized
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        val dir = dir ?: return
        try {
            // The object lock keeps the shared SimpleDateFormat, which is not thread-safe, and the
            // file appends from running concurrently; failures only reach logcat.
            File(dir, "app.log").appendText("${timeFormat.format(Date())} $tag: $msg\n")
        } catch (e: Exception) {
            Log.e(TAG, "写日志失败 ${e.message}")
        }
    }
}
