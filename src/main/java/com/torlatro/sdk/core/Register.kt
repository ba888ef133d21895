/*
 * A marker interface; require only works on it when it is a ModuleStore.
 */
package com.torlatro.sdk.core

interface Register
