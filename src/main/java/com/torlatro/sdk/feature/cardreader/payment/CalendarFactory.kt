/*
 * Builds calendars in the user's time zone, or in the device default when the profile is null. A
 * profile observer, run on the given loop, keeps the cached zone current. Each invoke returns a
 * new calendar with US locale.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

internal class CalendarFactory(
    profile: State<UserConfig?>,
    loop: EventsLoop,
) : ()->Calendar {
    /**
     * The observer writes this on the loop and invoke may read it on another thread, so volatile
     * makes the latest zone visible.
     */
    @Volatile
    private var timeZone = TimeZone.getDefault()
    private val profileObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            timeZone =
                if (state == null) TimeZone.getDefault()
                else state.userInfo.timeZoneId.timeZone
        }
    }

    /**
     * Until the first profile update arrives, invoke uses the device default zone.
     */
    init {
        profile.addObserver(profileObserver, loop)
    }

    override fun invoke() = Calendar.getInstance(timeZone, Locale.US)
}
