package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the screen areas that stay touchable while the terminal's UI is locked. The app names an XML
 * resource in its manifest meta-data under [METADATA_KEY_NAME]; each element of it with `left`, `top`,
 * `right` and `bottom` attributes (in dp) is one area. Without that meta-data there are none.
 */
internal class PinpadTouchAreasReaderImpl(
    private val displayMetrics: DisplayMetrics,
    private val metadata: Bundle?,
    private val xmlProvider: (Int) -> XmlResourceParser
) : PinpadTouchAreasReader {

    override fun read(): List<Rect> {
        val resId = metadata?.getInt(METADATA_KEY_NAME, 0) ?: 0
        if (resId == 0) return emptyList()

        val areas = mutableListOf<Rect>()
        xmlProvider(resId).use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val left = parser.getAttributeValue(null, "left") ?: continue
                val top = parser.getAttributeValue(null, "top") ?: continue
                val right = parser.getAttributeValue(null, "right") ?: continue
                val bottom = parser.getAttributeValue(null, "bottom") ?: continue
                areas += Rect(left.toPx(), top.toPx(), right.toPx(), bottom.toPx())
            }
        }
        return areas
    }

    private fun String.toPx(): Int = (removeSuffix("dp").trim().toFloat() * displayMetrics.density).toInt()
}
