/*
 * Converts a dp value to pixels using the system display density.
 */
@file:JvmName("LoadingViewKt")

package com.bellenor.facepass.view

import android.content.res.Resources

fun Float.dpToPx(): Float {
    return this * Resources.getSystem().displayMetrics.density
}
