/*
 * Robolectric tests of app startup and the child-app update flow, with Http.BASE_URL pointed at a
 * TestServer whose routes each test sets. Tests deliver the queued service start through
 * runStartedService, then check the app log, downloaded files, installer sessions and status
 * broadcasts.
 */
package com.caldevo.xmmdm

import android.app.AlarmManager
import com.caldevo.comp.assist.Downloader
import com.caldevo.droidutil.AppCache
import com.caldevo.droidutil.AppLogger
import com.caldevo.xmmdm.net.Http
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = TestServer()

    @Before
    fun setUp() {
        Http.BASE_URL = server.url
    }

    @After
    fun tearDown() = server.stop()

    private fun serveVersion(versionCode: Int) {
        // The version record's url points back at this server, so the download stays local.
        server.routes["/app/appVersion"] = 200 to """{"code":200,"data":{"versionCode":$versionCode,"url":"${server.url}/files/child.apk"}}"""
        server.routes["/files/child.apk"] = 200 to "child apk"
    }

    @Test
    fun appStartsTheServiceAndItsWatchDog() {
        val app = app()
        assertTrue(app is App)
        assertSame(app, AppCache.appContext)
        AppLogger.d("AppTest", "started")
        assertTrue(appLog().readText().contains("AppTest: started"))
        assertEquals(DMDService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Startup must schedule exactly one alarm; firing it must queue another DMDService start,
        // which is how the watchdog revives the service.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.intervalMs)
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        assertEquals(DMDService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun newerChildAppIsDownloadedAndInstalled() {
        // Installed version 1 against served version 2 gives one download into update_apps, one
        // installer session and one status broadcast; the request carries appID 3.
        installChild(1)
        serveVersion(2)
        runStartedService()
        assertTrue(server.requests.contains("/app/appVersion?appID=3"))
        assertEquals(listOf("child apk"), updateApps().map { it.readText() })
        assertEquals(1, sessions().size)
        assertEquals(1, installStatuses().size)
    }

    @Test
    fun nothingIsInstalledWhenNotNewerOrNotInstalled() {
        // The first run has no child installed (version -1) and the second has version 2, equal to
        // the served 2; neither downloads nor opens a session, and both comparisons are logged.
        serveVersion(2)
        runStartedService()
        installChild(2)
        // The second run needs a freshly queued start.
        DMDService.start(app())
        runStartedService()
        assertTrue(appLog().readText().contains("本地孩子端版本 -1  最新版本 2"))
        assertTrue(appLog().readText().contains("本地孩子端版本 2  最新版本 2"))
        assertTrue(updateApps().isEmpty())
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun backendErrorIsLoggedAndNothingInstalled() {
        installChild(1)
        // The body of a 500 answer becomes the logged failure message.
        server.routes["/app/appVersion"] = 500 to "backend down"
        runStartedService()
        assertTrue(appLog().readText().contains("静默安装新版本失败 backend down"))
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun downloaderThrowsOnServerError() {
        assertThrows(IOException::class.java) {
            // The route is unset, so TestServer answers 404 and load throws before any progress.
            runBlocking { Downloader.load("${server.url}/files/missing.apk", File(app().cacheDir, "x.apk")) {} }
        }
    }

    @Test
    fun backGroundHandsOnErrorsAndAlwaysFinishes() = runBlocking {
        val seen = mutableListOf<String>()
        // Joining each job fixes the order: doWork, then catchError on failure, and onFinally in
        // both cases.
        backGround(Dispatchers.IO) {
            doWork { seen += "work" }
            onFinally { seen += "finally" }
        }.join()
        backGround(Dispatchers.IO) {
            doWork { error("boom") }
            catchError { seen += it.message!! }
            onFinally { seen += "finally" }
        }.join()
        assertEquals(listOf("work", "finally", "boom", "finally"), seen)
    }
}
