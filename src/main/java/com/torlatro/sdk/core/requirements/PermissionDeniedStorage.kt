package com.torlatro.sdk.core.requirements

/**
 * Storage name; renaming it leaves values saved under the old name unread.
 */
private const val PREF_NAME = "zalsaVel-SDK-Permissions"
