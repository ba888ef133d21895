package com.torlatro.sdk.feature.cardreader.bluetooth

/**
 * AlreadyBonded is kept apart from Bonded so callers can tell that no bonding took place.
 */
enum class BondResult {
    /**
     * Bonding failed
     */
    Failed,

    /**
     * Was already bonded
     */
    AlreadyBonded,

    /**
     * Bonding succeeded
     */
    Bonded
}
