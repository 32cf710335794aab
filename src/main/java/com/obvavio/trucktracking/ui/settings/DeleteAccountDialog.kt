/*
 * Builds a confirm-or-cancel alert for account deletion and reports the user's choice through a
 * listener that the factory function sets. Either button reports its result, true for delete and
 * false for cancel, then dismisses the dialog.
 */
package com.obvavio.trucktracking.ui.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.obvavio.trucktracking.R

class DeleteAccountDialog : DialogFragment() {
    /**
     * This is not kept across recreation, so a restored dialog has null here until its host sets
     * it again; while it is null, the buttons only dismiss.
     */
    var listener: DialogResultListener<Boolean>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity)

        builder
            .setTitle(R.string.delete_account)
            .setMessage(R.string.delete_account_confirm)
            .setPositiveButton(R.string.delete) { dialog, _ ->
                listener?.onResult(true)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                listener?.onResult(false)
                dialog.dismiss()
            }

        return builder.create()
    }

}

fun newDeleteAccountDialogInstance(listener: DialogResultListener<Boolean>): DeleteAccountDialog {
    val fragment = DeleteAccountDialog()
    fragment.listener = listener
    return fragment
}
