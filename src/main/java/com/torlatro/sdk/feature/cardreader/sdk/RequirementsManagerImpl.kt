/*
 * Combines user config, location and Bluetooth states into one Granted or Denied requirements
 * state. Each source has an observer, registered in init on the given events loop. When a source
 * changes, its observer calls the matching reduce overload inside state.update. That overload
 * turns the new value into lists of granted and denied requirements and folds them into the
 * current state. Denied keeps its list free of duplicates and sorted by enum ordinal, and the
 * state becomes Granted only when that list empties.
 */
package com.torlatro.sdk.feature.cardreader.sdk

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.requirements.RequirementDep
import com.torlatro.sdk.core.requirements.RequirementsManagerDep
import com.torlatro.sdk.core.requirements.RequirementsManagerDep.State
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth

internal class RequirementsManagerImpl(
    userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
    locationInfo: LocationInfo,
    bluetooth: Bluetooth,
    eventsLoop: EventsLoop,
    initialState: State = State.Denied(RequirementDep.values().toList()),
) : RequirementsManagerDep {

    /**
     * By default the state starts Denied with every RequirementDep value, so each requirement
     * stays denied until some source reports it granted.
     */
    override val state: MutableState<State> = MutableState.create(initialState)

    private val bluetoothStateObserver = object : StateObserver<Bluetooth.State> {
        override fun onNext(bluetoothState: Bluetooth.State) {
            state.update { reduce(it, bluetoothState) }
        }
    }

    private val locationInfoStateObserver = object : StateObserver<LocationInfo.State> {
        override fun onNext(locationState: LocationInfo.State) {
            state.update { reduce(it, locationState) }
        }
    }

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(config: UserConfig?) {
            state.update { reduce(it, config) }
        }
    }

    /**
     * The observer properties are declared above, so they are already initialised when
     * registration runs here.
     */
    init {
        locationInfo.state.addObserver(locationInfoStateObserver, eventsLoop)
        bluetooth.state.addObserver(bluetoothStateObserver, eventsLoop)
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }

    private fun reduce(current: State, userConfig: UserConfig?) =
        if (userConfig == null)
            /**
             * A null config denies Authentication, and any non-null config grants it.
             */
            current.onRequirementChanged(granted = emptyList(), denied = listOf(RequirementDep.Authentication))
        else
            current.onRequirementChanged(granted = listOf(RequirementDep.Authentication), denied = emptyList())

    private fun reduce(current: State, bluetoothState: Bluetooth.State) =
        if (bluetoothState is Bluetooth.State.Disabled)
            /**
             * Only the Disabled Bluetooth state denies BluetoothEnabled; every other Bluetooth
             * state grants it.
             */
            current.onRequirementChanged(granted = emptyList(), denied = listOf(RequirementDep.BluetoothEnabled))
        else
            current.onRequirementChanged(granted = listOf(RequirementDep.BluetoothEnabled), denied = emptyList())

    /**
     * A Denied location state does not touch LocationEnabled, so that requirement keeps whatever
     * status it already had. Disabled grants the permission but denies LocationEnabled.
     */
    private fun reduce(current: State, locationState: LocationInfo.State) =
        when (locationState) {
            is LocationInfo.State.Enabled ->
                current.onRequirementChanged(
                    granted = listOf(RequirementDep.LocationEnabled, RequirementDep.FineLocationPermission),
                    denied = emptyList()
                )
            is LocationInfo.State.Denied ->
                current.onRequirementChanged(
                    granted = emptyList(),
                    denied = listOf(RequirementDep.FineLocationPermission)
                )
            is LocationInfo.State.Disabled ->
                current.onRequirementChanged(
                    granted = listOf(RequirementDep.FineLocationPermission),
                    denied = listOf(RequirementDep.LocationEnabled)
                )
        }

    /**
     * Sorting by ordinal makes the list order independent of the order in which the sources
     * reported.
     */
    private fun distinctAndSort(requirements: List<RequirementDep>) =
        requirements.distinct().sortedBy { it.ordinal }

    /**
     * Grants are folded in before denials, so a requirement listed in both ends up denied. For
     * example, Denied([BluetoothEnabled]) with location Disabled first grants
     * FineLocationPermission, which changes nothing. It then adds LocationEnabled, giving both
     * entries sorted by ordinal.
     */
    private fun State.onRequirementChanged(granted: List<RequirementDep>, denied: List<RequirementDep>): State =
        let { res ->
            granted.fold(res) { current, requirement -> current.onRequirementGranted(requirement) }
                .let { res ->
                    denied.fold(res) { current, requirement -> current.onRequirementDenied(requirement) }
                }
        }

    /**
     * From Granted, every other requirement was met, so the new Denied list holds only this one.
     */
    private fun State.onRequirementDenied(requirement: RequirementDep): State =
        let { current ->
            when (current) {
                is State.Granted -> State.Denied(listOf(requirement))
                is State.Denied -> {
                    if (!current.requirements.contains(requirement))
                        State.Denied(distinctAndSort(current.requirements + requirement))
                    else
                        current
                }
            }
        }

    /**
     * Removing the last denied entry gives Granted. For example, Denied([Authentication]) becomes
     * Granted once Authentication is granted. Granting a requirement that is not in the list
     * leaves the list as it was.
     */
    private fun State.onRequirementGranted(requirement: RequirementDep): State =
        let { current ->
            when (current) {
                is State.Denied -> {
                    (current.requirements - requirement)
                        .let { if (it.isEmpty()) State.Granted else State.Denied(distinctAndSort(it)) }
                }
                is State.Granted -> current
            }
        }
}

/**
 * Builds the manager with the default initial state, and observers run on the background events
 * loop unless another loop is passed.
 */
internal fun RequirementsManagerDep.Companion.create(
    userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
    locationInfo: LocationInfo,
    bluetooth: Bluetooth,
    eventsLoop: EventsLoop = EventsLoop.background
): RequirementsManagerDep = RequirementsManagerImpl(
    userConfigState = userConfigState,
    locationInfo = locationInfo,
    bluetooth = bluetooth,
    eventsLoop = eventsLoop,
)
