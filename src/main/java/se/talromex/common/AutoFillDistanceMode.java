/*
 * Selects whether autofilled distance comes from job, track, or either.
 */
package se.talromex.common;

public enum AutoFillDistanceMode {
    JOB, TRACK, JOB_OR_TRACK
}
