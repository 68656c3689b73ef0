package com.alnono.parking

import android.app.Activity
import android.widget.Toast

/** The first back press warns; a second one within 2 seconds finishes the activity. */
class BackPressCloseHandler(private val activity: Activity) {

    private var backKeyPressedTime = 0L

    fun onBackPressed() {
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis()
            Toast.makeText(activity, "'뒤로' 버튼을 한 번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show()
            return
        }
        activity.finish()
    }
}
