/*
 * Contract for reference data that is both a string map and parcelable.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcelable

interface BaseQrcReferences : Parcelable, Map<String, String>
