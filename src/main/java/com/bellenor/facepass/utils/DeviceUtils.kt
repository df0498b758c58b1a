/*
 * Reads a device identifier. getSerial returns the hardware serial directly. getSN tries a vendor
 * property or the hardware serial first, falls back to ANDROID_ID, and uses Build.UNKNOWN last, so
 * every path, exceptions included, ends with a non-empty value.
 */
package com.bellenor.facepass.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.ContextCompat

object DeviceUtils {
    /**
     * From API 26, Build.getSerial needs a phone-state permission and throws SecurityException
     * without it.
     */
    fun getSerial(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Build.getSerial().toString()
        } else {
            Build.SERIAL
        }
    }

    fun getSN(context: Context): String? {
        var serial:String?=null
        try {
             // On API 30 and later, on devices of the brand checked here, the hidden
             // SystemProperties.get is called by reflection; an unset property returns an empty
             // string, which the fallback below handles.
             serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.BRAND.equals("SUNMI", ignoreCase = true)) {
                val clazz = Class.forName("android.os.SystemProperties")
                val get = clazz.getMethod("get", String::class.java)
                get.invoke(clazz, "ro.sunmi.serial") as String
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without the phone-state permission the serial cannot be read: the fallback
                // below takes over.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    Build.getSerial()
                } else {
                    Build.UNKNOWN
                }
            } else {
                Build.SERIAL
            }
            // Empty or unknown serials, including the denied-permission case, are replaced by
            // ANDROID_ID.
            if (TextUtils.isEmpty(serial) || serial == Build.UNKNOWN) {
                serial = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
            if (TextUtils.isEmpty(serial)) {
                serial = Build.UNKNOWN
            }
            if (serial == Build.UNKNOWN) {
                serial = Build.UNKNOWN
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A serial that cannot be read falls back the same way.
            serial = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                .takeUnless { TextUtils.isEmpty(it) } ?: Build.UNKNOWN
        }
        return serial
    }
}
