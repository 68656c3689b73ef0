/*
 * Checks and requests Android runtime permissions for location, camera, image storage, phone calls
 * and notifications. The permission list for the bulk request is fixed by API level when the
 * object is first used. Each request carries one of the codes declared here, so the activity's
 * permission-result handler must match on them. A location check that passes goes straight to the
 * caller's callback; a failing one opens one of two dialogs that assume the host is MainActivity.
 * The camera and call helpers take Runnables, so callers decide what happens on denial.
 */
package com.alnono.parking.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.alnono.parking.components.modals.DialogClickListener
import com.alnono.parking.components.modals.DialogDismissListener
import com.alnono.parking.components.modals.TwoButtonDialog
import com.alnono.parking.view.MainActivity

object PermissionUtils {
    /**
     * Called by checkPermissionGetMyLocation only when fine and coarse location are both already
     * granted; a denial is handled by the dialogs and never reaches this interface.
     */
    interface LocationPermissionGrantedCallBack {
        fun onPermissionGranted()
    }

    /**
     * Results for the bulk request come back with this code.
     */
    const val REQUEST_PERMISSIONS_CODE = 1000
    /**
     * Used when the location dialog asks again for fine and coarse location.
     */
    const val REQUEST_PERMISSION_LOCATION = 1001
    const val REQUEST_PERMISSION_CAMERA = 1002

    /**
     * Built once when the object is initialised. On API 33 and up it adds notification and
     * media-image permissions; below that it adds the legacy read and write external storage pair.
     * Either way the list holds six entries, for example on API 30 and on API 34.
     */
    private val requiredAllPermissions = buildList {
        add(Manifest.permission.ACCESS_COARSE_LOCATION)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        add(Manifest.permission.CALL_PHONE)
        add(Manifest.permission.CAMERA)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    @JvmStatic
    fun checkAndRequestPermissionsAll(activity: Activity) {
        // Only permissions not yet granted are asked for. When all are granted, no request is sent
        // and no result arrives under REQUEST_PERMISSIONS_CODE.
        val permissionsToRequest = requiredAllPermissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                permissionsToRequest.toTypedArray(),
                REQUEST_PERMISSIONS_CODE
            )
        }
    }

    /**
     * Shown when Android reports that a rationale is due, so the in-app re-request below can still
     * bring up the system prompt.
     */
    private fun showPermissionLocationDialog(activity: Activity) {
        TwoButtonDialog(activity)
            .setTitle("현재 위치를 찾을 수 없어요.")
            .setContent("앱 사용 중에만 허용, 정확한 위치 사용을 활성화 하시면 주변 주차장을 쉽고 빠르게 확인 할 수 있어요.")
            .setOnConfirmText("설정")
            .setOnCancelText("취소")
            .setDismissListener(object : DialogDismissListener {
                override fun onDismiss() {
                    // Closing the dialog hands control back to MainActivity.getPosition; the cast
                    // throws ClassCastException for any other activity type.
                    val mainActivity = activity as MainActivity
                    mainActivity.getPosition()
                }
            })
            .setDialogClickListener(object : DialogClickListener {
                override fun onConfirmClick() {
                    // Asks again for both location permissions. The answer arrives in the
                    // activity's result handler under REQUEST_PERMISSION_LOCATION, not through the
                    // granted callback.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        REQUEST_PERMISSION_LOCATION
                    )
                }

                override fun onCancelClick() {
                    (activity as MainActivity).getPosition()
                }
            })
            .show()
    }

    /**
     * Shown when no rationale is due, which covers both a first check and a permanent denial, so
     * it sends the user to system settings instead of prompting.
     */
    private fun showExactLocationDialog(activity: Activity) {
        TwoButtonDialog(activity)
            .setTitle("정확한 위치를 사용하면 편리해요.")
            .setContent("앱 사용 중에만 허용, 정확한 위치 사용을 활성화 하시면 주변 주차장을 쉽고 빠르게 확인 할 수 있어요.")
            .setOnConfirmText("정확한 위치 사용")
            .setOnCancelText("취소")
            .setDismissListener(object : DialogDismissListener {
                override fun onDismiss() {
                    val mainActivity = activity as MainActivity
                    mainActivity.getPosition()
                }
            })
            .setDialogClickListener(object : DialogClickListener {
                override fun onConfirmClick() {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The package URI built from this app's package name makes the settings
                        // screen open on this app's own details page.
                        data = Uri.fromParts("package", activity.packageName, null)
                    }
                    activity.startActivity(intent)
                }

                override fun onCancelClick() {
                    (activity as MainActivity).getPosition()
                }
            })
            .show()
    }

    @JvmStatic
    fun checkPermissionGetMyLocation(
        activity: Activity?,
        callback: LocationPermissionGrantedCallBack
    ) {
        // A null activity returns silently, so neither the callback nor any dialog runs.
        if (activity == null) return

        val isFineLocationPermissionGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val isCoarseLocationPermissionGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Only the coarse permission's rationale flag chooses the dialog, even when coarse is
        // granted and only fine is missing.
        val shouldShowLocationPermissionRationale: Boolean = ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Both permissions must be granted. A user who allowed only approximate location fails
        // this test and gets one of the two dialogs.
        if (isFineLocationPermissionGranted && isCoarseLocationPermissionGranted) {
            callback.onPermissionGranted()
            return
        }

        if (shouldShowLocationPermissionRationale) {
            showPermissionLocationDialog(activity)
        } else {
            showExactLocationDialog(activity)
        }
    }

    /**
     * True only when camera and image access are both granted. The image check uses
     * READ_MEDIA_IMAGES on API 33 and up, and needs both external storage permissions below it.
     */
    private fun permissionCheckTiramisu(context: Context): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        val imagePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        return cameraPermission && imagePermission
    }

    @JvmStatic
    fun checkVerifyTiramisu(context: Context, requestPermissions: Runnable, executeImageUpload: Runnable): Boolean {
        // Exactly one Runnable runs, synchronously, and the return value tells which one: false
        // after requestPermissions, true after executeImageUpload. This method never requests
        // permissions itself.
        return if (!permissionCheckTiramisu(context)) {
            requestPermissions.run()
            false
        } else {
            executeImageUpload.run()
            true
        }
    }

    @JvmStatic
    fun permissionPhoneCall(context: Context, tel: String, showToast: Runnable) {
        // Without CALL_PHONE the call is not placed and no permission is requested; running
        // showToast is the only reaction.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            showToast.run()
            return
        }
        // ACTION_CALL places the call directly rather than opening the dialer, with tel inserted
        // into the tel URI exactly as given.
        context.startActivity(Intent(Intent.ACTION_CALL, "tel:$tel".toUri()))
    }
}
