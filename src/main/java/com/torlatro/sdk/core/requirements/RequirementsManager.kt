/*
 * Narrows a requirements state to the given requirements: Granted stays Granted, and Denied
 * becomes Granted once none of its denied items are in the list.
 */
package com.torlatro.sdk.core.requirements

public fun RequirementsManagerDep.State.filter(filterBy: List<RequirementDep>): RequirementsManagerDep.State =
    when (this) {
        is RequirementsManagerDep.State.Granted -> this
        is RequirementsManagerDep.State.Denied -> {
            val requirements = requirements.filter { it in filterBy }
            if (requirements.isEmpty()) RequirementsManagerDep.State.Granted else RequirementsManagerDep.State.Denied(
                requirements
            )
        }
    }
