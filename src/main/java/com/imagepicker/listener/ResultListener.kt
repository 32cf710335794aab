package com.imagepicker.listener

/**
 * Receives one result, such as the user's choice in a dialog.
 */
interface ResultListener<T> {
    fun onResult(t: T)
}
