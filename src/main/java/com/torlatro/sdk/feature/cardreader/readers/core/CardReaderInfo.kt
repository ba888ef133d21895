package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Describes a card reader: its model, name, color, serial number, capabilities and installed software.
 */
public data class CardReaderInfo @JvmOverloads constructor(
    /** Reader hardware model */
    val model: ReaderModel,
    /** Reader name */
    val name: String,
    /** Reader hardware color */
    val color: ReaderColor,
    /** Unique serial number of the card reader */
    val serial: String,
    /** Capabilities of this reader @see ReaderCapabilities */
    val capabilities: ReaderCapabilities,
    /** Installed software */
    val software: ReaderSoftwareInfo,
    /**
     * Size of the DUKPT Key Serial Number, in bytes.
     *
     * Default is 0.
     */
    val dukptKsnSize: Int = 0,
)
