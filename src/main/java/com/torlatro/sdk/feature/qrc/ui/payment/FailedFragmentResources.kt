/*
 * Holds a fixed set of Android string resource IDs, mostly paired as a title and a body for each
 * of several cases, plus one for a dismiss button.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import androidx.annotation.StringRes

class FailedFragmentResources(
    @StringRes val cancelledTitle: Int,
    @StringRes val cancelledByCustomerBody: Int,
    @StringRes val noInternetConnectionTitle: Int,
    @StringRes val noInternetConnectionSubTitle: Int,
    @StringRes val productWithoutDescriptionTitle: Int,
    @StringRes val productWithoutDescriptionBody: Int,
    @StringRes val previouslyTimeoutTitle: Int,
    @StringRes val previouslyTimeoutBody: Int,
    @StringRes val locationFetchingTitle: Int,
    @StringRes val technicalErrorTitle: Int,
    @StringRes val technicalErrorBody: Int,
    @StringRes val onboardingNotCompletedTitle: Int,
    @StringRes val onboardingNotCompletedBody: Int,
    @StringRes val dismissButton: Int,
)
