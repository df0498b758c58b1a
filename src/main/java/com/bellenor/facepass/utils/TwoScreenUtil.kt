/*
 * Process-wide singleton that holds a weak reference to one Presentation and forwards key events
 * to it while it is showing. A new attach replaces the previous one, and detach clears it.
 */
package com.bellenor.facepass.utils

import android.app.Presentation
import android.view.KeyEvent
import java.lang.ref.WeakReference

class TwoScreenUtil private constructor() {

    companion object {
        @Volatile
        private var instance: TwoScreenUtil? = null

        fun getInstance(): TwoScreenUtil {
            // Double-checked locking: the volatile field lets readers skip the lock once the
            // instance exists.
            return instance ?: synchronized(this) {
                instance ?: TwoScreenUtil().also { instance = it }
            }
        }
    }

    /**
     * Weak, so this holder does not keep a dismissed Presentation alive.
     */
    private var presentationRef: WeakReference<Presentation>? = null

    fun attachPresentation(presentation: Presentation) {
        this.presentationRef = WeakReference(presentation)
    }

    fun detachPresentation() {
        presentationRef?.clear()
        presentationRef = null
    }

    fun isPresentationShowing(): Boolean {
        return presentationRef?.get()?.isShowing == true
    }

    /**
     * Returns true whenever the event was handed on, whatever the Presentation's own dispatch
     * returned.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val presentation = presentationRef?.get()
        return presentation?.let {
            if (it.isShowing) {
                it.dispatchKeyEvent(event)
                true
            } else false
        } ?: false
    }
}
