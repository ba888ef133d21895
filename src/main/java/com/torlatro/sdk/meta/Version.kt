/*
 * Carries an integer code; isVersionAtLeast takes a Version.
 */
package com.torlatro.sdk.meta

interface Version {
    val code: Int
}
