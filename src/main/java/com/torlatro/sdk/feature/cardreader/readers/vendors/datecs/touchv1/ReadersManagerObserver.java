/*
 * Watches readers-manager state and registers one touch reader entry when no entry of that model
 * is present. It saves when the state is Empty, or when the state is HasReaders with no entry of
 * that model. In that case save builds a fixed CardReaderInfo and sends a Save action carrying the
 * info tag and a reader produced by the factory. Other state types are ignored.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1;

import com.torlatro.sdk.commons.state.StateObserver;
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState;
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo;
import com.torlatro.sdk.feature.cardreader.readers.core.Reader;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo;
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class ReadersManagerObserver implements StateObserver<ReadersManager.State> {
    public final DatecsReaderTouchV1Info info;
    public final ReadersManager readersManager;
    public final Function0<Reader> factory;

    /**
     * The unchecked cast only widens the factory's declared return type to Reader, and its results
     * are used only as Reader.
     */
    public ReadersManagerObserver(DatecsReaderTouchV1Info info, ReadersManager readersManager, Function0<? extends Reader> factory) {
        this.info = info;
        this.readersManager = readersManager;
        //noinspection unchecked
        this.factory = (Function0<Reader>) factory;
    }

    @Override
    public void onNext(ReadersManager.State state) {
        if (state instanceof ReadersManager.State.Empty) {
            save();
        } else if (state instanceof ReadersManager.State.HasReaders) {
            final List<CardReaderState> readers = ((ReadersManager.State.HasReaders) state).getReaders();
            for (CardReaderState cardReaderState: readers) {
                // One matching entry is enough to skip saving, so a state that already lists this
                // model does not trigger another Save.
                if (cardReaderState.getInfo().getModel() == ReaderModel.DatecsTouchV1) {
                    return;
                }
            }

            save();
        }
    }

    private void save() {
        // The remaining constructor parameters keep their default values
        final CardReaderInfo cardReaderInfo = new CardReaderInfo(
                ReaderModel.DatecsTouchV1,
                info.getName(),
                ReaderColor.Unknown,
                "",
                new ReaderCapabilities(false, true, false, true, false),
                new ReaderSoftwareInfo(0L, "", "", null),
                0
        );

        // The factory is called on every save, so each Save action carries the result of a new
        // factory call.
        readersManager.action(
                new ReadersManager.Action.Save(info.getTag(), cardReaderInfo, factory.invoke())
        );
    }
}
