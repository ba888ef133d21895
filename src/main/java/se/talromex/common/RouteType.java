/*
 * The two route types to choose between: SHORTEST and FASTEST.
 */
package se.talromex.common;

public enum RouteType {
	SHORTEST,
	FASTEST
}
