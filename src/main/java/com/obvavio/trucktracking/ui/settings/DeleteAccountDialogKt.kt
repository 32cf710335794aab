package com.obvavio.trucktracking.ui.settings

/**
 * The listener is set on the fragment before it is shown, so a button press can reach it.
 */
fun newDeleteAccountDialogInstance(listener: DialogResultListener<Boolean>): DeleteAccountDialog {
    val fragment = DeleteAccountDialog()
    fragment.listener = listener
    return fragment
}
