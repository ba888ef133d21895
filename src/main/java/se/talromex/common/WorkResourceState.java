/*
 * States of a work resource; WorkState.collectStateFromResourceStates compares their ordinals, so
 * declaration order matters.
 */
package se.talromex.common;

public enum WorkResourceState {
	UNASSIGNED,
	DECLINED,
	ASSIGNED,
	SCHEDULED,
	ACCEPTED,
	INACTIVE,
	IN_TRANSIT,
	ON_STATION,
	STARTED,
	PAUSED,
	DAY_FINISHED,
	FINISHED,
	CANCELED;

	/**
	 * Returns 0 within each group (UNASSIGNED/DECLINED; ASSIGNED to INACTIVE), otherwise ordinal
	 * order, so DECLINED vs ACCEPTED is negative.
	 */
	public int compareWithGrouping(WorkResourceState other) {
		if (((this == UNASSIGNED) || (this == DECLINED)) && ((other == UNASSIGNED) || (other == DECLINED)))
			return 0;
		
		if (((this == ASSIGNED) || (this == SCHEDULED) || (this == ACCEPTED) || (this == INACTIVE)) && 
		    ((other == ASSIGNED) || (other == SCHEDULED) || (other == ACCEPTED) || (other == INACTIVE)))
			return 0;

		return this.compareTo(other);
	}
}
