/*
 * Six priority levels, declared in order from LOWEST to EMERGENCY.
 */
package se.talromex.common;

public enum Priority {
	LOWEST,
	LOW,
	NORMAL,
	HIGH,
	URGENT,
	EMERGENCY
}
