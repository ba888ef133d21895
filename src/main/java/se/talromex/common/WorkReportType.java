/*
 * Kinds of work report, declared from STANDALONE to STAFFLEDGER.
 */
package se.talromex.common;

public enum WorkReportType {
	STANDALONE,
	RESOURCE,
	ABSENCE,
	PRESENCE,
	DAY,
	STAFFLEDGER
}
