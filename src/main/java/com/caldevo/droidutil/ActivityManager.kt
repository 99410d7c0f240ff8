/*
 * Tracks the app's activities through lifecycle callbacks that init registers, keeping the latest
 * activity, counts of started and resumed activities, and a stack of weak references to created
 * activities. When the started count falls to zero, every registered monitor gets onHome, and
 * canUseRecent turns false for about a second. The same one-second block runs when the resumed
 * count reaches zero. The foreground check uses process importance and falls back to the resumed
 * count. The suspending moveTaskToFront functions poll that check, ask the system to bring the
 * task forward, and otherwise call wakeActivityCall. Counts and currentActivity only update after
 * init has been called.
 */
package com.caldevo.droidutil

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import java.util.Stack
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ActivityManager {
    private val monitors = mutableListOf<Monitor>()
    /**
     * The one internal Monitor, which passes each onHome to every added monitor in the order they
     * were added.
     */
    private val monitor: Monitor = object : Monitor {
        override fun onHome() {
            monitors.forEach { it.onHome() }
        }
    }
    fun addEventMonitor(eventMonitor: Monitor){
        monitors.add(eventMonitor)
    }

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(InnerActivityLifecycle())
    }

    private var currentActivity: Activity? = null
    var candidateActivity: AppCompatActivity? = null
    fun getCurrentActivity() = currentActivity
    /**
     * Only a drop to zero means the app left the screen. For example, A starts (1), B starts (2),
     * A stops (1): onHome is not called until B also stops (0).
     */
    var startedActivityCount: Int = 0 //全局计数的唤醒 注意多进程不能用 可能过期
        private set
    var resumedActivityCount: Int = 0
        private set

    var firstActivityCreatedCall: () -> Unit = {} //可以加入自己需要初始化的东西
    private var hasFirstActivityCreated = false

    private class InnerActivityLifecycle : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivity = activity
            // The flag is never reset, so the callback runs once per process, even if every
            // activity is later destroyed and a new one is created.
            if (!hasFirstActivityCreated) { //第一个被创建的时候
                hasFirstActivityCreated = true
                firstActivityCreatedCall()
            }
            pushActivity(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            currentActivity = activity
            startedActivityCount += 1
        }

        override fun onActivityResumed(activity: Activity) {
            resumedActivityCount += 1
            currentActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {
            resumedActivityCount -= 1
            if (resumedActivityCount == 0) {
                // Cancelling the earlier job means the most recent pause or stop sets the
                // one-second window. Here canUseRecent becomes false only once the coroutine runs,
                // while onActivityStopped sets it false right away.
                blockRecent?.cancel()
                blockRecent = CoroutineScope(EmptyCoroutineContext).launch { //增加recent屏蔽时间
                    canUseRecent = false
                    delay(1000)
                    canUseRecent = true
                }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivityCount -= 1
            if (startedActivityCount == 0) {
                monitor.onHome()
                canUseRecent = false
                blockRecent?.cancel()
                blockRecent = CoroutineScope(EmptyCoroutineContext).launch {
                    delay(1000)
                    canUseRecent = true
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            // The reference is cleared only when the destroyed activity is the current one, so
            // destroying a background activity leaves it in place.
            if (activity == currentActivity) currentActivity = null
            removeActivity(activity)
        }
    }

    fun currentFragmentActivity(): FragmentActivity? {
        val activity = getCurrentActivity()
        return if (activity is FragmentActivity) activity
        else null
    }

    /**
     * Gives back the activity only when isAppOnForeground also holds, so an activity still held
     * while the app is in the background yields null.
     */
    fun currentForceFragmentActivity(): FragmentActivity? {
        val activity = currentFragmentActivity()
        if (activity == null) return null
        if (isAppOnForeground(AppCache.appContext)) return activity
        else return null
    }

    /**
     * 关闭所有界面
     */
    fun finishAllActivity() {
        if (activityStack.isEmpty()) return
        // Entries whose activity has been collected are skipped. Because the stack is then
        // cleared, the later onActivityDestroyed calls find nothing left to remove.
        for (activityWeak in activityStack) {
            activityWeak.get()?.finish()
        }
        activityStack.clear()
    }

    private val activityStack: Stack<WeakReference<Activity>> = Stack()

    private fun pushActivity(activity: Activity) {
        AppLogger.d("ActivityManager", "当前入栈activity ===>>>${activity.javaClass.simpleName}")
        // This prevents duplicate entries. A match needs a live referent, so entries that were
        // collected never match and are not pruned here.
        if (findWeakByActivity(activity) == null)
            activityStack.add(WeakReference(activity))
    }

    private fun removeActivity(activity: Activity) {
        AppLogger.d("ActivityManager", "当前出栈activity ===>>>${activity.javaClass.simpleName}")
        for (weakActivity in activityStack) {
            // Breaking right after remove stops the loop from calling next on the changed Stack,
            // which its fail-fast iterator would reject.
            if (weakActivity.get() != null && weakActivity.get() == activity) {
                activityStack.remove(weakActivity)
                break
            }
        }
    }

    private fun findWeakByActivity(activity: Activity): WeakReference<Activity>? {
        for (weakActivity in activityStack) {
            if (weakActivity.get() != null && weakActivity.get() == activity) {
                return weakActivity
            }
        }
        return null
    }

    /**
     * 应用是否在前台
     */
    fun isAppOnForeground(context: Context): Boolean {
        // Returns a list of application processes that are running on the
        // device

        val activityManager =
            context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val packageName = context.applicationContext.packageName

        // A null process list returns false at once, without the resumed-count fallback.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName == packageName
                && appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            ) {
                return true
            }
        }
        // This covers the case where no process entry has foreground importance but the lifecycle
        // counts still show an activity resumed.
        return resumedActivityCount>0
    }

    interface Monitor {
        fun onHome()//home（窗前移动切换）事件
    }
    /**
     * This is a no-op by default. moveTaskToFront calls it with the application context when the
     * task does not come forward by itself.
     */
    var wakeActivityCall: (Context) -> Unit = {}

    private var blockRecent: Job? = null
    /**
     * It is false for about a second after the last activity pauses or stops, and only this object
     * can change it.
     */
    var canUseRecent = true
        private set


    /**
     * try to move current app to front
     */
    suspend fun moveTaskToFront(taskId: Int) {
        // i starts at -1 and the loop runs while i < 20, so there are at most 21 tries of 500 ms
        // each, roughly 10.5 s, before giving up.
        var i = -1
        while (!isAppOnForeground(AppCache.appContext) && i < 20) {
            val activityManager =
                AppCache.appContext.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            activityManager.moveTaskToFront(taskId, android.app.ActivityManager.MOVE_TASK_WITH_HOME)
            delay(500)
            i++
        }
    }

    /**
     * The first two branches return true without checking the outcome. The last one returns
     * whether a current activity exists after waking. An exception is printed and falls through to
     * that final check.
     */
    suspend fun moveTaskToFront(): Boolean {

        try {
            if (isAppOnForeground(AppCache.appContext) && getCurrentActivity() != null) { //activiyt已经到前台了
                AppLogger.d(TAG,"辅助activity 已经前台1 ${resumedActivityCount}")
                // The app counts as foreground but nothing is resumed, so the task is pushed
                // forward again before waking.
                if (resumedActivityCount <= 0)
                    moveTaskToFront(getCurrentActivity()!!.taskId) //告诉系统继续激活
                if (resumedActivityCount <= 0) {  //等待移动到前台
                    delay(500)
                    wakeActivityCall(AppCache.appContext)
                    delay(2000) //这里得停2000 并返回true
                }
                return true
            } else if (getCurrentActivity() != null && !isAppOnForeground(AppCache.appContext)) {
                moveTaskToFront(getCurrentActivity()!!.taskId)
                AppLogger.d(TAG," 尝试移动  辅助activity 导前台")
                if (resumedActivityCount <= 0) {  //等待移动到前台
                    delay(500)
                    wakeActivityCall(AppCache.appContext)
                    delay(2000) //这里得停2000 并返回true
                }
                return true
            } else if (getCurrentActivity() == null) {
                AppLogger.d(TAG," 尝试唤醒 辅助activity 在前台")
                wakeActivityCall(AppCache.appContext)
                delay(2000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return (getCurrentActivity() != null)
    }

    private const val TAG = "CMDRunner"

}
