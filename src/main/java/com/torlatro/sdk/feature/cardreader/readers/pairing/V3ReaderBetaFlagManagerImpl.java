/*
 * Gates the DatecsV3 reader behind a beta feature flag in the user's config. The flag check treats
 * a missing config, user info or feature set as disabled, and the supported-model list drops
 * DatecsV3 unless the flag is on.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing;

import com.torlatro.android.entities.UserConfig;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class V3ReaderBetaFlagManagerImpl implements V3ReaderBetaFlagManager {

    @Override
    public boolean isV3ReaderEnabled(final UserConfig userConfig) {
        final Set<String> betaFeatures =
                userConfig != null && userConfig.getUserInfo() != null
                        ? userConfig.getUserInfo().getBetaFeatures() : null;

        return betaFeatures != null && betaFeatures.contains("android-v3reader-GA-2");
    }

    @Override
    public  List<ReaderModel> updateSupportedReaderModels(final UserConfig userConfig, final List<? extends ReaderModel> supportedReaders) {
        // When the flag is off, a new list is built and the caller's list is left untouched. When
        // it is on, the same list is returned, cast without copying.
        if (!isV3ReaderEnabled(userConfig)) {
            final List<ReaderModel> filteredReaders = new ArrayList<>();
            for (final ReaderModel readerModel : supportedReaders) {
                if (readerModel != ReaderModel.DatecsV3)
                    filteredReaders.add(readerModel);
            }

            return filteredReaders;
        }

        return (List<ReaderModel>) supportedReaders;
    }
}
