/*
 * Returns the pixel size and density of the current window or default display, using the
 * window-metrics API on Android 11 and up and the deprecated Display calls below that.
 */
package com.alnono.parking.utils

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

object ViewUtils {
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getDeviceMetrics(context: Context): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // On API 30 and up only width, height and density are filled in; other DisplayMetrics
        // fields such as densityDpi keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = wm.currentWindowMetrics

            val bounds = windowMetrics.bounds

            // 디바이스의 너비와 높이 반환
            displayMetrics.widthPixels = bounds.width()
            displayMetrics.heightPixels = bounds.height()

            // density
            displayMetrics.density =  context.resources.displayMetrics.density

        } else {
            val display = wm.defaultDisplay
            display?.getMetrics(displayMetrics)

            // getSize overwrites the width and height that getMetrics set; if there is no default
            // display, both stay at zero.
            val point = Point().also { display?.getSize(it) }
            displayMetrics.widthPixels = point.x
            displayMetrics.heightPixels = point.y
        }

        return displayMetrics
    }
}
