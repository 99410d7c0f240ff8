package com.caldevo.xmmdm

import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.caldevo.droidutil.store.QStore
import com.caldevo.xmmdm.net.Http
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): Robolectric creates App from the manifest, as the device would;
 * this does the rest of the host's part and prints what came out. Not named *Test, so the normal
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        Http.BASE_URL = System.getProperty("backend", "http://127.0.0.1:8090/watchdog")
        Integer.getInteger("watchdog.version")?.let { installChild(it) }
        runStartedService()
        println("== app log")
        appLog().forEachLine { println(it) }
        println("== update_apps")
        updateApps().forEach { println("${it.name} ${it.length()} bytes") }
        println("== PackageInstaller sessions")
        sessions().forEach { println("session ${it.sessionId}") }
        println("committed, status sent to XMDeviceAdmin: ${installStatuses().size}")
    }
}

fun app(): Application = ApplicationProvider.getApplicationContext()

fun appLog() = File(QStore.getExternalFilesPath(app(), "applog"), "app.log")

fun sessions() = app().packageManager.packageInstaller.allSessions

fun updateApps(): List<File> = File(QStore.getExternalFilesPath(app(), "update_apps")).listFiles()!!.toList()

/** The PackageInstaller status broadcasts that committed sessions sent back. */
fun installStatuses() = shadowOf(app()).broadcastIntents.filter { it.component?.className == XMDeviceAdmin::class.java.name }

/** The device's part: the child app com.caldevo.watchdog installed at [version]. */
fun installChild(version: Int) {
    shadowOf(app().packageManager).installPackage(PackageInfo().apply {
        packageName = "com.caldevo.watchdog"
        longVersionCode = version.toLong()
    })
}

/** Delivers the service start that App asked for, as Android would, and waits for the work it set off. */
fun runStartedService() {
    val intent = shadowOf(app()).nextStartedService
    Robolectric.buildService(DMDService::class.java, intent).create().startCommand(0, 1)
    runBlocking { backGroundScope.coroutineContext.job.children.toList().joinAll() }
}
