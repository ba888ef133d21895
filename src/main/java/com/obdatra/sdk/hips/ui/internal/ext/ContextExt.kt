/*
 * Android helpers that resolve colors and drawables through the compat libraries and set up or
 * retitle the support toolbar from a fragment hosted in an AppCompatActivity.
 */
package com.obdatra.sdk.hips.ui.internal.ext

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obdatra.sdk.hips.ui.R

@ColorInt
internal fun Context.getColorCompat(colorResId: Int): Int = ContextCompat.getColor(this, colorResId)

internal fun Context.getDrawableCompat(drawableResourceId: Int): Drawable? {
    return AppCompatResources.getDrawable(this, drawableResourceId)
}

/**
 * Makes the toolbar the host activity's support action bar, then sets the title and the up-button
 * state. The fragment must be attached to an AppCompatActivity, otherwise the cast throws. The
 * navigation icon changes only when backEnabled is true and navIconResId is not null, so passing
 * null keeps the toolbar's current icon.
 */
internal fun Fragment.initToolbar(
    toolbar: Toolbar,
    @StringRes titleResId: Int = 0,
    @DrawableRes navIconResId: Int? = R.drawable.ic_hips_sdk_ui_back,
    backEnabled: Boolean = false
) {
    with(activity as AppCompatActivity) {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(titleResId)
        supportActionBar?.setDisplayHomeAsUpEnabled(backEnabled)

        if (backEnabled && navIconResId != null) {
            toolbar.setNavigationIcon(navIconResId)
        }
    }
}

/**
 * Changes only the title of an action bar set up earlier, for example by initToolbar; if none
 * exists, the ?. call skips it.
 */
internal fun Fragment.updateToolbar(@StringRes titleResId: Int = 0) {
    with(activity as AppCompatActivity) {
        supportActionBar?.setTitle(titleResId)
    }
}
