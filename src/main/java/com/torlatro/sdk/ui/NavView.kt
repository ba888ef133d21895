package com.torlatro.sdk.ui

import androidx.fragment.app.Fragment

/**
 * The screen the SDK's activity shows next.
 */
class NavView(val fragment: Fragment)
