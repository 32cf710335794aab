package com.obvavio.trucktracking.tools

import android.content.pm.PackageManager

object PermissionUtils {
    /**
     * True only when there are results and every one of them is granted. An empty array means
     * the request was interrupted.
     */
    fun checkPermissionsGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
