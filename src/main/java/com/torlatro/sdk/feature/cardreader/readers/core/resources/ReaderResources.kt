/*
 * Pairs a reader's drawable image with the string resource for its model name.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal interface ReaderResources {
    @get:DrawableRes
    val image: Int

    @get:StringRes
    val textModelName: Int
}
