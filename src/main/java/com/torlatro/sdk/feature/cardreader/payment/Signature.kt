package com.torlatro.sdk.feature.cardreader.payment

/**
 * Wraps nested lists of points, each two Ints and a Long.
 */
class Signature internal constructor(
    internal val points: List<List<Triple<Int, Int, Long>>>
)
