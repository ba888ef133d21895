package com.torlatro.sdk.meta

interface PlatformClock {
    /**
     * Time since boot in milliseconds, see SystemClock.elapsedRealtime for details.
     */
    val timeSinceBoot: Long

    /**
     * Wall time in milliseconds, see System.currentTimeMillis for details.
     */
    val currentWallTime: Long

    /**
     * Time since boot in nanoseconds, see SystemClock.elapsedRealtimeNanos for details.
     */
    val timeSinceBootInNanos: Long
    /**
     * Unlike timeSinceBoot, PlatformSystemClock backs this with uptimeMillis, which stops during
     * deep sleep.
     */
    val uptimeSinceBoot: Long
}
