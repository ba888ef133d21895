/*
 * Picks the image and model-name resources for a reader model and colour from fixed singleton
 * instances. The when over ReaderModel is an expression with no else branch, so a new model needs
 * a branch here before it compiles.
 */
@file:JvmName("ReaderResourcesKt")

package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal fun ReaderModel.toReaderResources(color: ReaderColor): ReaderResources =
    when (this) {
        ReaderModel.DatecsV3 -> {
            // Any colour other than Black falls back to the white resources.
            when (color) {
                ReaderColor.Black -> DatecsV3BlackResources.INSTANCE
                else -> DatecsV3WhiteResources.INSTANCE
            }
        }
        ReaderModel.DatecsV2 -> {
            when (color) {
                ReaderColor.Black -> DatecsV2BlackResources.INSTANCE
                ReaderColor.Ocean -> DatecsV2OceanResources.INSTANCE
                else -> DatecsV2WhiteResources.INSTANCE
            }
        }
        // These models ignore the colour argument.
        ReaderModel.DatecsV1 -> DatecsV1Resources.INSTANCE
        ReaderModel.DatecsTouchV1 -> DatecsTouchV1ReaderResources.INSTANCE
    }
