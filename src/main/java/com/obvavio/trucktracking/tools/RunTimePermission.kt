package com.obvavio.trucktracking.tools

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.obvavio.trucktracking.R

/**
 * Tells the user about a refused permission.
 */
class RunTimePermission(private val activity: Activity) {

    /**
     * With show true, an alert says that the permission is needed; its button opens the app's
     * settings page, where it can be granted. With false nothing is shown.
     */
    fun setAlertMessage(show: Boolean) {
        if (!show) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.permission_required)
            .setPositiveButton(R.string.open_settings) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
