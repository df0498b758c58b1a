/*
 * Sets up process-wide state at startup: it stores this instance for global access, then
 * initializes the utility, key-value storage, crash reporting, logging and dialog libraries in
 * turn inside one try block. An exception thrown by any step skips every later step and is only
 * printed. The companion lets any code hide the loading dialog of the activity that AppManager
 * reports as current.
 */
package com.bellenor.facepass.application

import android.app.Application
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.kongzue.dialogx.DialogX
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import com.bellenor.facepass.base.BaseActivity
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.utils.MMKVUtils
import com.bellenor.facepass.utils.log.LogControl

class MyApplication : Application(){

    companion object {
        /**
         * Assigned first in onCreate, so reading it before onCreate runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication

        /**
         * 全局结束 loading（跨 Activity 通过栈顶 Activity 触发）
         */
        fun dismissLoadingDialog() {
            val current = AppManager.getCurrentActivity()
            // Only BaseActivity owns a loading dialog, so a null result or any other activity type
            // does nothing here.
            if (current is BaseActivity<*>) {
                current.hideLoading()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            instance = this
            Utils.init(this)
            MMKV.initialize(this)
            MMKVUtils.init(this)
            CrashReport.initCrashReport(
                this,
                "YOUR_BUGLY_APP_ID",  // Bugly App ID
                true // 是否开启调试模式
            )
            // 关闭 LogUtils 日志，使用自定义日志
            LogUtils.getConfig().setLogSwitch(false)
            LogControl.init(getApplicationContext(), "face_log", true);
            LogControl.setLogSize(10);
            MyLog.init(getApplicationContext())
            DialogX.init(this)
        } catch (e: Exception) {
            // The failure is only printed, and application startup continues.
            e.printStackTrace()
        }
    }
}
