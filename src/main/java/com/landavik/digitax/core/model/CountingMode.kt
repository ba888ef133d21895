/*
 * Enumerates counting bases: waiting time, distance, both, or Unknown.
 */
package com.landavik.digitax.core.model

enum class CountingMode {
    WaitingTime,
    Distance,
    WaitingTimeAndDistance,
    Unknown,
}
