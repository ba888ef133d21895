/*
 * Supplies the Android string and drawable resource IDs for the Datecs Touch V1 reader's display
 * name and picture. Both getters return the static fields through the shared INSTANCE.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources;

import com.torlatro.sdk.feature.cardreader.readers.core.R;

public final class DatecsTouchV1ReaderResources implements ReaderResources {
    public static  final DatecsTouchV1ReaderResources INSTANCE = new DatecsTouchV1ReaderResources();
    public static final int textModelName = R.string.card_reader_datecs_touch_V1;
    public static final int image = R.drawable.card_reader_datecs_touch;

    @Override
    public int getImage() {
        return image;
    }

    @Override
    public int getTextModelName() {
        return textModelName;
    }
}
