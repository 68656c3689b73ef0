package com.alnono.parking.utils

import android.app.NotificationChannel
import com.alnono.parking.view.MainActivity

object `ViewUtils$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(s: String, sequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(s, sequence, i)
    }

    @JvmStatic
    fun m(activity: MainActivity, ss: Array<String>, i: Int) {
        activity.requestPermissions(ss, i)
    }
}
