/*
 * Supplies the screen rectangles that stay touchable while the UI is locked.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect

internal interface PinpadTouchAreasReader {
    fun read(): List<Rect>

    companion object {
        // Loads the app's manifest metadata and passes it, the display metrics and an XML resource
        // loader to the implementation.
        fun create(context: Context): PinpadTouchAreasReader {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )

            val metadata = ai.metaData

            return PinpadTouchAreasReaderImpl(context.resources.displayMetrics, metadata) {
                context.resources.getXml(it)
            }
        }
    }
}
