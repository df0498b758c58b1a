package com.bellenor.facepass.application

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps the started activities (weakly); finished or destroyed ones are dropped on each call.
 */
object AppManager {
    /**
     * Weak references so this list never keeps a destroyed activity alive; every access goes
     * through a synchronized method.
     */
    private val activities = ArrayList<WeakReference<Activity>>()

    @Synchronized
    fun addActivity(activity: Activity) {
        prune()
        activities.add(WeakReference(activity))
    }

    /** The most recently started activity that is still alive, or null. */
    @Synchronized
    fun getCurrentActivity(): Activity? {
        prune()
        // Null when no live activity is left after pruning.
        return activities.lastOrNull()?.get()
    }

    private fun prune() {
        activities.removeAll { ref -> ref.get().let { it == null || it.isFinishing || it.isDestroyed } }
    }
}
