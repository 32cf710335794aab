/*
 * Generic callback through which a dialog reports a possibly null result.
 */
package com.obvavio.trucktracking.ui.settings

interface DialogResultListener<T> {
    fun onResult(data: T?)
}
