/*
 * Supplies a finished Notification, as produced by NotificationFactory.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification

interface NotificationBuilder {
    fun build(): Notification
}
