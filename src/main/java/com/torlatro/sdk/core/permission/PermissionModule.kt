/*
 * Decides whether each prerequisite holds right now, and checkApprovedPermissions keeps only the
 * unmet ones, in their input order. Runtime permissions are checked against the app's grants, and
 * system features through system services and the network module's connection. Authentication is
 * checked against whichever auth path is set.
 */
package com.torlatro.sdk.core.permission

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcAdapter
import androidx.core.content.ContextCompat
import com.torlatro.sdk.core.auth.AuthModule
import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.requirements.PermissionDeniedStorage
import com.torlatro.sdk.core.user.UserModule

/**
 * Reads each prerequisite from the system, or from the auth path the SDK was configured with
 * ([authProvider] on the default path, [authModule] on the token-provider path).
 */
internal class PermissionModule(
    private val context: Context,
    private val authModule: AuthModule?,
    private val authProvider: AuthProvider?,
    private val userModule: UserModule,
    private val networkModule: NetworkModule,
) : Permission {

    /**
     * Created on first request; every later call returns the same instance.
     */
    private val deniedStorage by lazy { PermissionDeniedStorage(context) }

    override fun permissionDeniedStorage(): PermissionDeniedStorage = deniedStorage

    override suspend fun checkApprovedPermissions(prerequisites: List<Prerequisite>): List<Prerequisite> =
        prerequisites.filterNot { isMet(it) }

    /**
     * For location, either permission is enough, so coarse alone counts. For Bluetooth every
     * listed permission is needed, for example both scan and connect on Android 12 and later.
     */
    private suspend fun isMet(prerequisite: Prerequisite): Boolean = when (prerequisite) {
        is Prerequisite.Permission.Location -> prerequisite.identifier.any { isGranted(it) }
        is Prerequisite.Permission.Bluetooth -> prerequisite.identifier.all { isGranted(it) }
        // A metered connection counts as met; only Disconnected fails.
        Prerequisite.SystemFeature.Network -> networkModule.connection != Connection.Disconnected
        // A missing system service gives null, which == true turns into not met.
        Prerequisite.SystemFeature.Location ->
            context.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
        Prerequisite.SystemFeature.Bluetooth ->
            context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        // On devices without NFC the adapter is null, so the prerequisite is not met.
        Prerequisite.SystemFeature.NFC -> NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
        is Prerequisite.Authentication.Granted -> userModule.userID != null && hasScope(prerequisite)
        is Prerequisite.Authentication.Elevated -> hasScope(prerequisite)
    }

    /**
     * When both auth paths are set, authProvider decides. With neither set, no authentication
     * prerequisite is ever met.
     */
    private suspend fun hasScope(prerequisite: Prerequisite.Authentication): Boolean = when {
        authProvider != null -> authProvider.hasValidTokens(prerequisite.scope)
        authModule != null -> authModule.hasValidTokens(prerequisite.scope)
        else -> false
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
