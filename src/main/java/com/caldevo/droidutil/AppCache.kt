/*
 * Holds the application context set by init; reading it before init throws.
 */
package com.caldevo.droidutil

import android.app.Application
import android.content.Context

object AppCache {
    lateinit var appContext: Context
        private set

    fun init(application: Application) {
        appContext = application
    }
}
