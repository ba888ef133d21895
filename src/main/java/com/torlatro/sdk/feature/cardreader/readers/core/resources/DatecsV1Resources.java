/*
 * Maps the Datecs V1 reader to its display-name string and image drawable resource IDs. Both are
 * fixed at class load and read through the INSTANCE field.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources;

import com.torlatro.sdk.feature.cardreader.readers.core.R;

public final class DatecsV1Resources implements ReaderResources {
    public static final DatecsV1Resources INSTANCE = new DatecsV1Resources();
    public static final int textModelName = R.string.card_reader_datecs_V1;
    public static final int image = R.drawable.card_reader_datecs_v1;

    @Override
    public int getImage() {
        return image;
    }

    @Override
    public int getTextModelName() {
        return textModelName;
    }
}
