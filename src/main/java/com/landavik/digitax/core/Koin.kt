/*
 * Declares only a private log tag, visible within this file.
 */
package com.landavik.digitax.core

private const val TAG = "CoreKoin"
