package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1;

import android.content.Context;

import com.android.pinpad.PinpadManager;

/**
 * Whether the app runs on the card terminal with the built-in pinpad reader, and the tag and name that
 * reader is saved under.
 */
public interface DatecsReaderTouchV1Info {
    /**
     * The name under which the terminal's firmware offers its {@link PinpadManager} as a system
     * service; only the terminal has it.
     */
    String PINPAD_SERVICE = "pinpad";

    boolean isDatecsReaderTouchHardware();

    String getTag();

    String getName();

    static DatecsReaderTouchV1Info create(Context context) {
        return new DatecsReaderTouchV1InfoImpl(context.getSystemService(PINPAD_SERVICE) instanceof PinpadManager);
    }
}
