/*
 * Gives the black Datecs V2 reader its name and image resource IDs. The name string is the same
 * one the ocean and white V2 variants use, and only the drawable differs.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources;

import com.torlatro.sdk.feature.cardreader.readers.core.R;

public final class DatecsV2BlackResources implements ReaderResources {
    public static final DatecsV2BlackResources INSTANCE = new DatecsV2BlackResources();
    public static final int textModelName = R.string.card_reader_datecs_V2;
    public static final int image = R.drawable.card_reader_datecs_v2_black;

    @Override
    public int getImage() {
        return image;
    }

    @Override
    public int getTextModelName() {
        return textModelName;
    }
}
