/*
 * Reads the system clocks fresh on each access. Elapsed time includes deep sleep, uptime excludes
 * it, and wall time can jump.
 */
package com.torlatro.sdk.meta

import android.os.SystemClock

class PlatformSystemClock: PlatformClock {
    override val timeSinceBoot get() = SystemClock.elapsedRealtime()

    override val currentWallTime get() = System.currentTimeMillis()

    // SystemClock.elapsedRealtimeNanos()
    override val timeSinceBootInNanos get() = SystemClock.elapsedRealtimeNanos()

    override val uptimeSinceBoot get() = android.os.SystemClock.uptimeMillis()

}
