/*
 * Holds the list of unmet prerequisites for the requirements screen and republishes it through
 * LiveData after each recheck by the Permission module. The list is set once by initialize, so
 * initialize must run before updatePrerequisites. When the network starts out disconnected, a
 * collector rechecks on the first connected or metered state and then cancels itself.
 */
package com.torlatro.sdk.core.requirements

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.Prerequisite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RequirementsViewModel(
        private val permissions: Permission,
        private val networkModule: NetworkModule
) : ViewModel() {

    private lateinit var prerequisites: List<Prerequisite>
    private val deniedStorage = permissions.permissionDeniedStorage()

    private val monitoredViewModelScope = viewModelScope.asMonitored

    private val _requirements = MutableLiveData<List<Prerequisite>>()
    val requirements: LiveData<List<Prerequisite>> get() = _requirements


    internal var networkConnectionJob: Job? = null
    fun initialize(
            originalRequirements: List<Prerequisite>
    ) {

        // Later calls, such as from a recreated fragment, keep the list already narrowed.
        if (::prerequisites.isInitialized) return
        prerequisites = originalRequirements.toList()

        if (networkModule.connection == Connection.Disconnected) {
            monitorNetworkConnection()
        }
    }

    fun isDeniedBefore(permission: Prerequisite.Permission): Boolean {
        return deniedStorage.isDeniedBefore(permission)
    }

    fun monitorNetworkConnection() {
        networkConnectionJob?.cancel()
        networkConnectionJob = monitoredViewModelScope.launch {
            networkModule.connected.collect {
                // Refresh once the network is back, then stop monitoring
                if (it == Connection.Connected || it == Connection.Metered) {
                    updatePrerequisites()
                    // Cancelling from inside its own collector ends this job after the first
                    // reconnect; calling monitorNetworkConnection again starts a new one.
                    networkConnectionJob?.cancel()
                }
            }
        }
    }

    fun saveRequestPermissionResult(result: Map<String, Boolean>) {
        // Runs on the IO dispatcher. The fragment starts its recheck separately, so the recheck is
        // not ordered after this write.
        monitoredViewModelScope.launch(Dispatchers.IO) {
            deniedStorage.saveRequestPermissionResult(result)
        }
    }

    fun updatePrerequisites() {
        monitoredViewModelScope.launch {
            // The narrowed list replaces the stored one, so each recheck starts from the last
            // result rather than the original list.
            prerequisites = permissions.checkApprovedPermissions(prerequisites)
            _requirements.postValue(prerequisites)
        }
    }


    class Factory(private val permission: Permission, private val networkModule: NetworkModule) :
            ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            return RequirementsViewModel(permission, networkModule) as T
        }
    }

}
