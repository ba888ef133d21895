package com.torlatro.sdk.core.permission

import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.requirements.PermissionDeniedStorage

/**
 * Checks which prerequisites of a feature are met.
 */
interface Permission : Module {

    /**
     * Returns the prerequisites of [prerequisites] that are not met yet, in the same order.
     */
    suspend fun checkApprovedPermissions(prerequisites: List<Prerequisite>): List<Prerequisite>

    fun permissionDeniedStorage(): PermissionDeniedStorage

    companion object {
        val TYPE = Permission::class.java
    }
}
