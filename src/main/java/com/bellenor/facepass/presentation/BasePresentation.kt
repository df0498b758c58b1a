/*
 * Base class for secondary-display presentations. It registers itself with the TwoScreenUtil
 * singleton on construction and unregisters when its window detaches. Before showing, it picks a
 * window type suited to the running Android version. It also owns a main-thread coroutine scope
 * that lives until dismiss.
 */
package com.bellenor.facepass.presentation

import android.app.Presentation
import android.content.Context
import android.os.Build
import android.view.Display
import android.view.WindowManager

import com.blankj.utilcode.util.LogUtils
import com.tencent.bugly.crashreport.CrashReport
import com.bellenor.facepass.utils.TwoScreenUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class BasePresentation(outerContext: Context?, display: Display?) :
    Presentation(outerContext, display) {

    init {
        TwoScreenUtil.getInstance().attachPresentation(this)
    }

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. The scope is cancelled
     * in dismiss, so work started on it afterwards is cancelled at once.
     */
    protected val presentationScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun show() {
        try {
            //兼容8.0判断
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 the presentation's window context takes only its own type.
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //适配TYPE_APPLICATION_OVERLAY
                window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            } else {
                window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        } catch (e: Exception) {
            // A failure to set the window type is logged and reported to Bugly, but super.show()
            // still runs.
            LogUtils.e("BasePresentation", e.message)
            e.printStackTrace()
            CrashReport.postCatchedException(e)
        }
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
        presentationScope.cancel()
    }

    override fun onDetachedFromWindow() {
        TwoScreenUtil.getInstance().detachPresentation()
        super.onDetachedFromWindow()
    }
}
