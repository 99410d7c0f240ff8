/*
 * Robolectric tests for ActivityManager's tracking of activity lifecycles, its move-to-front
 * retries, and the FileProvider URIs of QStore paths. setUp initialises the manager before each
 * test.
 */
package com.caldevo.droidutil

import android.app.Activity
import android.app.ActivityManager.RunningAppProcessInfo
import androidx.fragment.app.FragmentActivity
import com.caldevo.droidutil.store.QStore
import com.caldevo.xmmdm.app
import java.io.File
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DroidUtilTest {
    private val system get() = shadowOf(app().getSystemService(android.app.ActivityManager::class.java))

    @Before
    fun setUp() {
        ActivityManager.init(app())
        reportProcess(RunningAppProcessInfo.IMPORTANCE_CACHED) // not foreground for the system: local counts decide
    }

    /**
     * Replaces the system's process list with a single entry for this app at the given importance.
     */
    private fun reportProcess(importance: Int) = system.setProcesses(listOf(RunningAppProcessInfo().also {
        it.processName = app().packageName
        it.importance = importance
    }))

    @Test
    fun activityManagerFollowsTheActivities() {
        var homes = 0
        ActivityManager.addEventMonitor(object : ActivityManager.Monitor {
            override fun onHome() {
                homes++
            }
        })
        // setup runs create, start and resume, so the activity counts as started and resumed.
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        assertSame(a.get(), ActivityManager.currentForceFragmentActivity())
        a.pause()
        // After pause the app is no longer in the foreground, yet the FragmentActivity lookup that
        // does not require a resumed activity still returns it.
        assertFalse(ActivityManager.isAppOnForeground(app()))
        assertNull(ActivityManager.currentForceFragmentActivity())
        assertSame(a.get(), ActivityManager.currentFragmentActivity())

        val b = Robolectric.buildActivity(Activity::class.java).setup()
        // Stopping a leaves b as the only started and resumed activity, so both counts are one; b
        // is a plain Activity, so no FragmentActivity is current.
        a.stop()
        assertSame(b.get(), ActivityManager.getCurrentActivity())
        assertNull(ActivityManager.currentFragmentActivity())
        assertEquals(1 to 1, ActivityManager.startedActivityCount to ActivityManager.resumedActivityCount)

        // When the last started activity stops, the home monitor fires once; canUseRecent turns
        // true only after a delay that 1500 ms outlasts.
        b.pause().stop()
        assertEquals(1, homes)
        assertFalse(ActivityManager.canUseRecent)
        Thread.sleep(1500)
        assertTrue(ActivityManager.canUseRecent)

        ActivityManager.finishAllActivity()
        assertTrue(a.get().isFinishing && b.get().isFinishing)
        a.destroy()
        b.destroy()
        assertNull(ActivityManager.getCurrentActivity())

        // With no activities left, reporting the process as foreground alone makes
        // isAppOnForeground true.
        reportProcess(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        assertTrue(ActivityManager.isAppOnForeground(app()))
    }

    @Test
    fun moveTaskToFront() = runTest {
        var wakes = 0
        ActivityManager.wakeActivityCall = { wakes++ }
        assertFalse(ActivityManager.moveTaskToFront()) // no activity: only the wake-up call
        assertEquals(1, wakes)

        // runTest uses virtual time, so currentTime measures the retry delays without real
        // waiting: 21 delays of 500 ms give 10 500 ms.
        val start = currentTime
        ActivityManager.moveTaskToFront(7) // stays in the background: 21 tries, 500 ms apart
        assertEquals(10_500, currentTime - start)

        // A stopped activity exists, so the move succeeds, and the wake-up call still runs once
        // more.
        val a = Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        assertTrue(ActivityManager.moveTaskToFront())
        assertEquals(2, wakes)

        // With the activity resumed, the move returns at once, with no virtual time passing and no
        // wake-up call.
        a.restart().resume()
        val resumed = currentTime
        assertTrue(ActivityManager.moveTaskToFront())
        assertEquals(resumed, currentTime)
        assertEquals(2, wakes)
        a.pause().stop().destroy()
    }

    @Test
    fun qStorePathsLieInTheFileProvider() {
        // Each QStore root must map to its own FileProvider path name; the external files path
        // adds the update_apps subfolder.
        val paths = mapOf(
            "q_files" to QStore.getFilesPath(app()),
            "q_cache" to QStore.getCachePath(app()),
            "q_external_files" to QStore.getExternalFilesPath(app(), "update_apps"),
            "q_external_cache" to QStore.getExternalCachePath(app()),
            "q_external_file" to QStore.checkGetExternalFile(app()),
        )
        for ((root, path) in paths) {
            val expected = if (root == "q_external_files") "$root/update_apps/f" else "$root/f"
            assertEquals("content://com.caldevo.xmmdm.QFileProvider/$expected", QStore.getUriForFile(File(path, "f"), app()).toString())
        }
    }
}
