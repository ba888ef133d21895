/*
 * The kinds of event an alarm can be raised for.
 */
package se.talromex.common;

public enum AlarmType {
    SOS,
    POWER,
    LOW_BATTERY,
    GPS_SIGNAL,
    SHOCK,
    GEOFENCE,
    MOVE,
    SPEED,
    ACCIDENT
}
