/*
 * Shows a one-button dialog about an unstable connection whose confirm button opens the system
 * wireless settings, attached to the activity the application reports as current.
 */
package com.alnono.parking.utils

import android.content.Intent
import android.provider.Settings
import com.alnono.parking.ArsparkingApplication
import com.alnono.parking.components.modals.OneButtonDialog
import com.alnono.parking.components.modals.OneButtonDialogClickListener

object DialogUtils {
    @JvmStatic
    fun showNotConnectionNetworkDialog(): OneButtonDialog {
        // With no current activity there is nothing to attach the dialog to, so the call fails
        // with IllegalStateException.
        val currentActivity = ArsparkingApplication.currentActivity
            ?: throw IllegalStateException("No active activity found")

        val dialog = OneButtonDialog(currentActivity)
            .setTitle("인터넷 연결이 불안정해요.")
            .setContent("셀룰러 데이터나 Wi-Fi 연결 상태를\n확인하고 다시 시도해 주세요.")
            .setConfirmText("설정 가기")
            .setDialogClickListener(object : OneButtonDialogClickListener {
                override fun onConfirmClick() {
                    currentActivity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                }
            })

        // Showing is posted to the UI thread, so the dialog returned below may not be visible yet
        // when the caller gets it.
        currentActivity.runOnUiThread {
            dialog.show()
        }

        return dialog
    }
}
