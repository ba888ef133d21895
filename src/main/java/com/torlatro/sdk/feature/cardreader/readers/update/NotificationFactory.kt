package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Info
import com.torlatro.sdk.meta.Platform

/**
 * Turns an update stage into a notification builder. The stage is either progress with a
 * percentage, a reader reboot or success. The companion builds the default implementation from the
 * context, reader hardware info and platform info.
 */
interface NotificationFactory {
    fun create(type: Type): NotificationBuilder

    sealed class Type {
        class ReaderUpdating(val progress: Int) : Type()
        object ReaderBooting : Type()
        object UpdateSuccess : Type()
    }

    companion object {
        fun create(context: Context): NotificationFactory = NotificationFactoryImpl(context, DatecsReaderTouchV1Info.create(context), Platform.info)
    }
}
