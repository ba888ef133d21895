/*
 * Three plain constants, CAR, BICYCLE and FOOT, with no behaviour.
 */
package se.talromex.common;

public enum ModeOfTransport {

	CAR,
	BICYCLE,
	FOOT
	
}
