/*
 * The four kinds of activity: route, job, standalone and absence.
 */
package se.talromex.common;

public enum  ActivityType {
    ROUTE, JOB, STANDALONE, ABSENCE
}
