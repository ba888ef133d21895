/*
 * Three user levels, declared from RESTRICTED to POWER.
 */
package se.talromex.common;

public enum UserLevel {
	RESTRICTED,
	NORMAL,
	POWER
}
