/*
 * Keeps the gap between a server timestamp and the device clock and adds it to later reads. The
 * device clock itself is left unchanged.
 */
package com.bellenor.facepass.utils

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils

object SystemTimeUtils {

    private const val TAG = "SystemTimeUpdater"

    // 记录服务器时间与本地系统时间的差值（毫秒）
    private var timeDiff: Long = 0

    fun updateSystemTime(timestampInSeconds: Long) {
        LogUtils.d("当前系统时间: " + TimeUtils.millis2String(System.currentTimeMillis()))
        val serverMillis = timestampInSeconds * 1000
        LogUtils.d("服务器时间: " + TimeUtils.millis2String(serverMillis))
        // Example: server 1,000 s gives 1,000,000 ms, so with a local 999,000 ms the gap is 1,000
        // ms.
        timeDiff = serverMillis - System.currentTimeMillis()
        LogUtils.d("时间差: $timeDiff")
    }

    fun getServerTime(): Long {
        // Before any update the gap is 0, so this returns local time.
        val timestamp = System.currentTimeMillis() + timeDiff
        LogUtils.d("getServerTime timestamp=$timestamp,millis2String=${TimeUtils.millis2String(timestamp)}")
        return timestamp
    }
}
