/*
 * Work states, with a grouped ordering and a rule that derives one work state from its resources'
 * states by reading WorkResourceState ordinals, so both enums' declaration orders matter.
 */
package se.talromex.common;

import java.util.List;

public enum WorkState {
	INITIAL,
	DRAFT,
	PUBLISHED,
	ASSIGNED,
	SCHEDULED,
	IN_TRANSIT,
	ON_STATION,
	STARTED,
	PAUSED,
	DAY_FINISHED,
	FINISHED,
	CANCELED,
	CLOSED;

	/**
	 * Returns 0 for ASSIGNED vs SCHEDULED and within STARTED, PAUSED and DAY_FINISHED; otherwise
	 * declaration order applies.
	 */
	public int compareWithGrouping(WorkState other) {
		if (((this == ASSIGNED) || (this == SCHEDULED)) && ((other == ASSIGNED) || (other == SCHEDULED)))
			return 0;
		
		if (((this == STARTED) || (this == PAUSED) || (this == DAY_FINISHED)) && 
		    ((other == STARTED) || (other == PAUSED) || (other == DAY_FINISHED)))
			return 0;

		return this.compareTo(other);
	}
	/**
	 * Checked in order: all CANCELED, all FINISHED, all DAY_FINISHED, then any STARTED, ON_STATION
	 * or IN_TRANSIT, then any paused or ended, then SCHEDULED, then ASSIGNED, else PUBLISHED, as
	 * for an empty list.
	 */
	public static WorkState collectStateFromResourceStates(List<WorkResourceState> states) {
		int cancelledCount = 0;
		int finishedCount = 0;
		int scheduledCount = 0;
		int dayFinishedCount = 0;
		int assignedOrHigherCount = 0;
		int onStationCount = 0;
		int startedCount = 0;
		int inTransitCount = 0;
		int pausedCount = 0;

		for (WorkResourceState state : states) {
			// Null entries are skipped but still count in states.size(), so one null blocks every
			// all-equal result.
			if (state == null)
				continue;

			// ACCEPTED and INACTIVE rank above SCHEDULED, so a lone ACCEPTED yields SCHEDULED.
			if (state.ordinal() >= WorkResourceState.SCHEDULED.ordinal())
				scheduledCount++;

			if (state.ordinal() >= WorkResourceState.ASSIGNED.ordinal())
				assignedOrHigherCount++;

			switch (state) {
			case IN_TRANSIT: inTransitCount++; break;
			case ON_STATION: onStationCount++; break;
			case STARTED: startedCount++; break;
			case PAUSED: pausedCount++; break;
			case DAY_FINISHED: dayFinishedCount++; break;
			case FINISHED: finishedCount++; break;
			case CANCELED: cancelledCount++; break;
			default:
				// Other states ignored
			}
		}

		if ((cancelledCount > 0) && (cancelledCount == states.size()))
			return CANCELED;
		if ((finishedCount > 0) && (finishedCount == states.size()))
			return FINISHED;
		if ((dayFinishedCount > 0) && (dayFinishedCount == states.size()))
			return DAY_FINISHED;
		if (startedCount > 0)
			return STARTED;
		if (onStationCount > 0)
			return ON_STATION;
		if (inTransitCount > 0)
			return IN_TRANSIT;
		// Mixed endings land here: [FINISHED, CANCELED] matches no all-equal rule and yields
		// PAUSED.
		if ((pausedCount > 0) || (dayFinishedCount > 0) || (finishedCount > 0) || (cancelledCount > 0))
			return PAUSED;
		if (scheduledCount > 0)
			return SCHEDULED;
		if (assignedOrHigherCount > 0)
			return ASSIGNED;

		return PUBLISHED;
	}}
