/*
 * Holds the string resource id used as an activation container's title.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import androidx.annotation.StringRes

class ActivationContainerResources(@StringRes val title: Int)
