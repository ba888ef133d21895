/*
 * Maps each movie animation to its raw Lottie resource. findByValue returns the entry whose
 * ordinal equals the XML integer, or null when none does, so reordering the entries changes which
 * integer selects which animation.
 */
package com.zalsavel.ui.components.movie

import com.torlatro.sdk.R

enum class OttoMovieAnimations(val rawRes: Int) {
    PRODUCT_LIB(R.raw.lottie_movie_anim_product_lib),
    QUICK_PAYMENTS(R.raw.lottie_movie_anim_quick_payments),
    SMART_POINT_OF_SALE(R.raw.lottie_movie_anim_smart_point_of_sale),
    START_RUN_GROW(R.raw.lottie_movie_anim_start_run_grow),
    TEAMWORK(R.raw.lottie_movie_anim_teamwork),
    ;

    companion object {
        fun findByValue(value: Int) = OttoMovieAnimations.values()
            .find { it.ordinal == value }
    }

}
