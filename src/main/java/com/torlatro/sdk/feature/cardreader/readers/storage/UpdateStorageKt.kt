/*
 * Names the folder for stored updates under the app's files directory.
 */
@file:JvmName("UpdateStorageKt")

package com.torlatro.sdk.feature.cardreader.readers.storage

internal const val UPDATE_FOLDER = "/zalsavel-update-storage"
