/*
 * Immutable holder for reader identity. The hardware flag comes from the caller, while tag and
 * name are fixed, identical strings that ReadersManagerObserver reads when it saves the reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1;

public final class DatecsReaderTouchV1InfoImpl implements DatecsReaderTouchV1Info {
    public final boolean isDatecsReaderTouchHardware;
    public final String tag = "Torlatro Terminal";
    public final String name = "Torlatro Terminal";
    
    public DatecsReaderTouchV1InfoImpl(boolean isDatecsReaderTouchHardware) {
        this.isDatecsReaderTouchHardware = isDatecsReaderTouchHardware;
    }

    @Override
    public boolean isDatecsReaderTouchHardware() {
        return isDatecsReaderTouchHardware;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getName() {
        return name;
    }
}
