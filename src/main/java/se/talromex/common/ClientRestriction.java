/*
 * Restricts a client to the web only or to mobile only.
 */
package se.talromex.common;

public enum ClientRestriction {
    WEB_ONLY, MOBILE_ONLY
}
