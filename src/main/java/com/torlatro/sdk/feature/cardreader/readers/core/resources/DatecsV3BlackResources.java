/*
 * Resource IDs for the black Datecs V3 reader. The model-name string is shared with the white V3
 * variant, so only the drawable tells the two apart.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources;

import com.torlatro.sdk.feature.cardreader.readers.core.R;

public final class DatecsV3BlackResources implements ReaderResources {
    public static final DatecsV3BlackResources INSTANCE = new DatecsV3BlackResources();
    public static final int textModelName = R.string.card_reader_datecs_V3;
    public static final int image = R.drawable.card_reader_datecs_v3_black;

    @Override
    public int getImage() {
        return image;
    }

    @Override
    public int getTextModelName() {
        return textModelName;
    }
}
