/*
 * States a reservation can take, declared from INITIAL to CLOSED.
 */
package se.talromex.common;

public enum ReservationState {
	INITIAL,
	DRAFT,
	PUBLISHED,
	RESERVED,
	CONFIRMED,
	ACTIVE,
	FINISHED,
	CANCELED,
	CLOSED
}
