/*
 * Tracks location permission, provider status and the latest fix. start re-checks the state, seeds
 * the fix from the newest last-known location and listens on the passive provider. stop removes
 * the listener but keeps the state and the last fix. The state is only re-evaluated at
 * construction and on each start.
 */
package com.torlatro.sdk.core.os

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State as StateContainer

/**
 * Follows the device location between [start] and [stop], using the fixes other apps ask for
 * (passive provider) so that it costs no extra power.
 */
class LocationInfoController(private val context: Context) : LocationInfo {

    /**
     * Null when the system has no location service; every use then falls back to no-ops or
     * Disabled.
     */
    private val manager: LocationManager? = context.getSystemService(LocationManager::class.java)

    /**
     * Written by the listener on the main looper and read from any thread.
     */
    @Volatile
    private var last: LocationData = LocationData()

    private val mutableState = MutableState.create<LocationInfo.State>(currentState())

    override val lastKnown: LocationData
        get() = last

    override val state: StateContainer<LocationInfo.State>
        get() = mutableState

    private val listener = LocationListener { location -> last = location.toData() }

    @SuppressLint("MissingPermission")
    fun start() {
        // Refreshes the state on every start, so permission changes made between stop and start
        // are picked up.
        val newState = currentState()
        mutableState.update { newState }
        // The previous fix stays in last even when listening is skipped.
        if (newState != LocationInfo.State.Enabled || manager == null) return
        // Of the enabled providers' last-known fixes, the one with the latest time wins. With
        // none, last stays unchanged.
        manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { last = it.toData() }
        // Zero interval and zero distance deliver every passive fix, on the main looper.
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
    }

    fun stop() {
        manager?.removeUpdates(listener)
    }

    private fun currentState(): LocationInfo.State {
        // Either fine or coarse permission counts as granted.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return when {
            !granted -> LocationInfo.State.Denied
            manager?.isLocationEnabled == true -> LocationInfo.State.Enabled
            else -> LocationInfo.State.Disabled
        }
    }

    /**
     * Accuracy is null when the fix carries none, rather than 0.
     */
    private fun Location.toData() = LocationData(latitude, longitude, if (hasAccuracy()) accuracy else null)
}
