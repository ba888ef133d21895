package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the screen areas that stay touchable while the terminal's UI is locked. The app names an
 * XML resource under [METADATA_KEY_NAME] in its manifest meta-data; each `area` element in it has
 * `left`, `top`, `right` and `bottom` in dp. Without that meta-data nothing stays touchable.
 */
internal class PinpadTouchAreasReaderImpl(
    private val displayMetrics: DisplayMetrics,
    private val metadata: Bundle?,
    private val xml: (Int) -> XmlResourceParser,
) : PinpadTouchAreasReader {

    override fun read(): List<Rect> {
        val id = metadata?.getInt(METADATA_KEY_NAME, 0) ?: 0
        if (id == 0) return emptyList()
        val px = { value: String? -> ((value?.toFloatOrNull() ?: 0f) * displayMetrics.density).toInt() }
        return xml(id).use { parser ->
            generateSequence { if (parser.next() == XmlPullParser.END_DOCUMENT) null else parser }
                .filter { it.eventType == XmlPullParser.START_TAG && it.name == "area" }
                .map {
                    Rect(
                        px(it.getAttributeValue(null, "left")),
                        px(it.getAttributeValue(null, "top")),
                        px(it.getAttributeValue(null, "right")),
                        px(it.getAttributeValue(null, "bottom")),
                    )
                }
                .toList()
        }
    }
}
