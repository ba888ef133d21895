/*
 * Shows a fixed loading screen made of a spinning circular progress drawable with a title and a
 * subtitle. onCreateView inflates the layout. onViewCreated then binds the three views, builds and
 * starts the drawable, and sets the texts. onDestroyView stops the drawable. The drawable lives in
 * a nullable field rather than a lateinit one, so the stop call in onDestroyView works even if
 * onViewCreated never assigned it.
 */
package com.torlatro.sdk.core.devmode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.torlatro.sdk.R

class DevModeLoadingFragment : Fragment() {
    private var progressIcon: CircularProgressDrawable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dev_mode_loading_fragment, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the animation once the view is gone; the safe call covers the case where no
        // drawable was ever created.
        progressIcon?.stop()
    }

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var icon: ImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleText = view.findViewById(R.id.dev_mode_loading_title)
        subTitleText = view.findViewById(R.id.dev_mode_loading_sub_title)
        icon = view.findViewById(R.id.dev_mode_loading_icon)

        // Stroke width and colour come from resources; start() begins the spin before the drawable
        // is attached to the image view.
        progressIcon = CircularProgressDrawable(requireContext()).apply {
            strokeWidth = resources.getDimension(R.dimen.loading_stroke_width)
            setColorSchemeColors(ResourcesCompat.getColor(resources, R.color.progressIndicator, null))
            start()
        }
        icon.setImageDrawable(progressIcon)

        updateLoadingViews()
    }

    /**
     * Sets the title and subtitle texts of the loading screen
     */
    private fun updateLoadingViews() {
        titleText.setText(R.string.dev_mode_loading_payment_in_progress)
        subTitleText.setText(R.string.dev_mode_loading_payment_please_wait)
    }
}
