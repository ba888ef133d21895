package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

/**
 * Used for locking/unlocking Datecs system ui
 */
interface SystemUi {
    /**
     * unlockUi reverses this lock on the Datecs system UI.
     */
    fun lockUi()

    fun unlockUi()
}
