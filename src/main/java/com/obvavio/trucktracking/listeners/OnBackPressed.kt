/*
 * Callback contract with a single no-argument back-press handler.
 */
package com.obvavio.trucktracking.listeners

interface OnBackPressed {
    fun onBackPressed()
}
