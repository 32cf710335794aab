/*
 * Callback contract through which implementers receive a title string.
 */
package com.obvavio.trucktracking.listeners

interface OnTitleSet {
    fun onTitleSet(value: String)
}
