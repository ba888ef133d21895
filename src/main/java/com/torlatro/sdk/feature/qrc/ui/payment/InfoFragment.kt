/*
 * Abstract fragment that shows an information screen by inflating a fixed layout and filling it
 * from the subclass's fragmentResources. That layout holds a toolbar title, a heading, three
 * numbered items, an optional description and an HTML footer. Footer links are wired for each
 * QrcLinkType and resolved through the subclass's onLinkClick. All views are bound in
 * onViewCreated, so fragmentResources must be ready by then.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.activation.HtmlTextBuilder
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.ui.view.HtmlClickableTextViewCompat

abstract class InfoFragment : Fragment() {

    /**
     * Every lateinit view reference is assigned only in onViewCreated; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar

    private lateinit var infoTitle: TextView
    private lateinit var infoContainerOne: View
    private lateinit var infoItemOne: TextView
    private lateinit var infoContainerTwo: View
    private lateinit var infoItemTwo: TextView
    private lateinit var infoContainerThree: View
    private lateinit var infoItemThree: TextView
    private lateinit var infoDescription: TextView
    private lateinit var infoFooter: HtmlClickableTextViewCompat

    /**
     * Read only during onViewCreated, so the views show its value as it was at that moment.
     */
    abstract val fragmentResources: InfoFragmentResources

    /**
     * Inflated with attachToRoot false because the fragment framework adds the returned view to
     * the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.qrc_payment_info_fragment, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = fragmentResources.title
        toolbar.setNavigationOnClickListener {
            // The toolbar's navigation icon hands off to the host activity's back handling rather
            // than managing the fragment itself.
            requireActivity().onBackPressed()
        }

        infoTitle = view.findViewById(R.id.qrc_payment_info_title)
        infoTitle.text = fragmentResources.infoTitle

        infoContainerOne = view.findViewById(R.id.qrc_payment_info_item_1_container)
        infoItemOne = view.findViewById(R.id.qrc_payment_info_item_1)
        infoItemOne.text = fragmentResources.infoItemOne
        // The container gets a numbered description, for example "1. " followed by the item text,
        // so accessibility services announce the item's position along with its text.
        infoContainerOne.contentDescription = "1. ${fragmentResources.infoItemOne}"

        infoContainerTwo = view.findViewById(R.id.qrc_payment_info_item_2_container)
        infoItemTwo = view.findViewById(R.id.qrc_payment_info_item_2)
        infoItemTwo.text = fragmentResources.infoItemTwo
        infoContainerTwo.contentDescription = "2. ${fragmentResources.infoItemTwo}"

        infoContainerThree = view.findViewById(R.id.qrc_payment_info_item_3_container)
        infoItemThree = view.findViewById(R.id.qrc_payment_info_item_3)
        infoItemThree.text = fragmentResources.infoItemThree
        infoContainerThree.contentDescription = "3. ${fragmentResources.infoItemThree}"

        infoDescription = view.findViewById(R.id.qrc_payment_info_description)
        // A null description sets the view to GONE, which removes it from the layout entirely; a
        // non-null value is shown as text.
        fragmentResources.infoDescription?.let { infoDescription.text = it } ?: run { infoDescription.visibility = View.GONE }

        val textHighlight = ContextCompat.getColor(requireContext(), R.color.textHighlight)
        val footer = HtmlTextBuilder(fragmentResources.infoFooter, textHighlight)
        // A handler is registered for every QrcLinkType tag; on a tap the subclass supplies an
        // Intent to start, and a null result makes the tap do nothing.
        QrcLinkType.values().forEach { linkType ->
            footer.onLinkClick(linkType.tag) {
                onLinkClick(linkType)?.let {
                    startActivity(it)
                }
            }
        }
        // The spannable is built only after all the link handlers above are registered.
        val spannableFooter = footer.build()

        infoFooter = view.findViewById(R.id.qrc_payment_info_footer)
        infoFooter.setTextAppearance(R.style.TextAppearance_Otto_Regular)
        infoFooter.setSpannableHtml(spannableFooter)

        // With enlarged fonts the bullet backgrounds are hidden
        if (requireContext().isFontScaleEnabled) {
            val transparentColor = ContextCompat.getColor(requireContext(), android.R.color.transparent)
            // The bullets are looked up only here because they are changed only when font scaling
            // is enabled.
            val infoItemOneBullet = view.findViewById<TextView>(R.id.qrc_payment_info_item_1_bullet)
            val infoItemTwoBullet = view.findViewById<TextView>(R.id.qrc_payment_info_item_2_bullet)
            val infoItemThreeBullet = view.findViewById<TextView>(R.id.qrc_payment_info_item_3_bullet)
            infoItemOneBullet.setBackgroundColor(transparentColor)
            infoItemTwoBullet.setBackgroundColor(transparentColor)
            infoItemThreeBullet.setBackgroundColor(transparentColor)
        }
    }

    /**
     * Maps a tapped footer link type to an Intent that the fragment starts with startActivity;
     * return null to ignore that link.
     */
    abstract fun onLinkClick(type: QrcLinkType): Intent?
}
