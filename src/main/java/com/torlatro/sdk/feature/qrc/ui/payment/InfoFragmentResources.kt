/*
 * Holds already resolved texts for InfoFragment; a null infoDescription hides that view.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

class InfoFragmentResources(
    val title: String,
    val infoTitle: String,
    val infoItemOne: String,
    val infoItemTwo: String,
    val infoItemThree: String,
    val infoFooter: String,
    val infoDescription: String?,
)
