/*
 * Adds a factory on the RequirementsManager companion that builds a RequirementsManagerImpl from
 * user config state, location info and Bluetooth, running on the background events loop unless the
 * caller passes another.
 */
package com.zalsavel.payments.android.sdk

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.core.LocationInfo
import com.torlatro.android.sdk.core.requirements.RequirementsManager

fun RequirementsManager.Companion.create(
    userConfigState: State<UserConfig>,
    locationInfo: LocationInfo,
    bluetooth: Bluetooth,
    eventsLoop: EventsLoop = EventsLoop.background
): RequirementsManager = RequirementsManagerImpl(
    userConfigState,
    locationInfo,
    bluetooth,
    eventsLoop
)
