/*
 * Maps each paired reader model to a fixed identifier string. toString returns that identifier,
 * and fromModelIdentifier finds a model by exact match against it.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Identifies a paired card reader model.
 */
enum class ReaderModel(private val identifier: String) {
    DatecsV1(READER_IDENTIFIER_DATECS_V1),
    DatecsV1NotContactless(READER_IDENTIFIER_DATECS_V1_NOT_CONTACTLESS),
    DatecsV2(READER_IDENTIFIER_DATECS_V2),
    DatecsV3(READER_IDENTIFIER_DATECS_V3),
    DatecsTouchV1(READER_IDENTIFIER_DATECS_TOUCH_V1);

    override fun toString() = identifier

    companion object {
        /**
         * Scans the entries in declaration order and compares identifiers exactly, with case
         * counting. It returns null when no entry matches.
         */
        fun fromModelIdentifier(modelIdentifier: String) = values().firstOrNull { it.toString() == modelIdentifier }
    }
}

private const val READER_IDENTIFIER_DATECS_V1 = "com.zalsavel.reader.datecs.1"
private const val READER_IDENTIFIER_DATECS_V1_NOT_CONTACTLESS = "com.zalsavel.reader.datecs.1.no_ctls"
private const val READER_IDENTIFIER_DATECS_V2 = "com.zalsavel.reader.datecs.2"
private const val READER_IDENTIFIER_DATECS_V3 = "com.zalsavel.reader.datecs.3"
private const val READER_IDENTIFIER_DATECS_TOUCH_V1 = "com.zalsavel.reader.datecs.touch.1"
