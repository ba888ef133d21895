/*
 * The states an alarm can be in, from disabled to triggered.
 */
package se.talromex.common;

public enum AlarmState {
    DISABLED, ARMED, BREACHED, TRIGGERED
}
