/*
 * Splits each permission answer by position into granted and refused names and passes each
 * non-empty list, with the request code, to an overridable hook whose base version does nothing.
 * Subclasses ask through requestPermissions and override onPermissionsGranted or
 * onPermissionsDenied to act on the answer.
 */
package com.bramerel.find.same.newsamephotofind

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/** Asks for runtime permissions and hands the answer on as the lists granted and refused. */
open class BaseActivity : Activity() {

    /**
     * The answer is delivered to the activity passed in, so the hooks below run only if that
     * activity's onRequestPermissionsResult is this one.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = mutableListOf<String>()
        val denied = mutableListOf<String>()
        // grantResults is read at the same index as permissions; an empty answer gives two empty
        // lists, and then neither hook runs.
        for (i in permissions.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i])
            } else {
                denied.add(permissions[i])
            }
        }
        // A mixed answer fires both hooks, granted first: with two asked and one refused,
        // onPermissionsGranted gets one name, then onPermissionsDenied gets the other.
        if (granted.isNotEmpty()) {
            onPermissionsGranted(requestCode, granted)
        }
        if (denied.isNotEmpty()) {
            onPermissionsDenied(requestCode, denied)
        }
    }

    open fun onPermissionsGranted(requestCode: Int, permission: List<String>) {}

    open fun onPermissionsDenied(requestCode: Int, permission: List<String>) {}
}
