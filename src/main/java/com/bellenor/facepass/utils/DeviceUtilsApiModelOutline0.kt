/*
 * Top-level helpers that forward permission checks and requests to a BaseActivity and build a
 * NotificationChannel, plus a function with an empty body.
 */
package com.bellenor.facepass.utils

import android.app.NotificationChannel
import com.example.datalibrary.activity.BaseActivity

fun empty() {
}

fun checkSelfPermission(baseActivity: BaseActivity, permission: String): Int {
    return baseActivity.checkSelfPermission(permission)
}

fun requestPermissions(baseActivity: BaseActivity, permissions: Array<out String>, requestCode: Int) {
    baseActivity.requestPermissions(permissions, requestCode)
}

/**
 * NotificationChannel exists only from API 26.
 */
fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
    return NotificationChannel(id, name, importance)
}
