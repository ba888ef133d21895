/*
 * Shows the reader-scanning screen of the pairing flow and reacts only to Scanning states of the
 * activity-scoped card-reader view model. Each Scanning state sets up the header for the state's
 * reader model and turns the found devices into rows for ScanningReadersAdapter. New rows wait in
 * the adapter's scheduledUpdate and reach the list only once canShowReaders is true. The enter
 * animation sets that flag after the list has slid into place, and a restored view sets it at
 * once. Every model and device seen adds its transition names to sharedElementTags, and tapping a
 * row sends a BondDevice intent with that row's address.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import com.google.android.material.appbar.AppBarLayout
import com.zalsavel.ui.components.presentationarea.OttoPresentationAreaComponent
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import java.util.concurrent.TimeUnit

/**
 * The lateinit view fields are assigned in onViewCreated and must not be read before it. The view
 * model comes from activityViewModels, so its state is shared with other fragments of the activity
 * that ask for the same type.
 */
internal class ScanningFragment : androidx.fragment.app.Fragment(), TransitionController {
    private lateinit var scanningHeader: OttoPresentationAreaComponent
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private lateinit var scanningHeaderTitle: TextView
    private lateinit var scanningHeaderDescription: TextView
    private lateinit var headerContainer: ConstraintLayout
    private lateinit var readerImage: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var readerV3ImageOverlay: ImageView
    /**
     * Points at whichever overlay matches the current model: readerV3ImageOverlay for DatecsV3,
     * readerImageOverlay otherwise; prepareHeaderContainer makes the chosen one visible.
     */
    private lateinit var scanningHeaderOverlay: ImageView
    private lateinit var scanningHeaderBackground: ImageView
    private lateinit var adapter: ScanningReadersAdapter
    private lateinit var readerInfoView: View
    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * Every transition name registered so far, in insertion order, for all models and devices
     * seen.
     */
    override val sharedElementTags = linkedSetOf<String>()
    /**
     * Gates adapter.postUpdate in onScanning; while it is false, device lists only wait in the
     * adapter's scheduledUpdate.
     */
    private var canShowReaders: Boolean = false
    /**
     * Replaced on every Scanning state, non-null only for DatecsV2 and DatecsV3, started in
     * prepareHeaderContainer and stopped in onDestroyView.
     */
    private var datecsCodeAnimation: Animatable? = null
    private var densityScalingMetric = 1f
    private lateinit var transitionInflater: TransitionInflater

    /**
     * Only Scanning states are handled here; every other state is ignored by this screen.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> {
        when (it) {
            is ReadersSettingsViewModel.State.Scanning -> onScanning(it)
            else                                       -> {
            }
        }
    }

    /**
     * Fades the header background, title and description in from fully transparent and slides the
     * list up from one list-height below its place, all after the same start delay. When the slide
     * ends, readers may show and any staged list is pushed to the adapter.
     */
    private fun onEnterAnimation() {
        if (!isDetached) {
            val startDelay = resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()
            val halfDuration = resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()
            val fullDuration = resources.getInteger(R.integer.pairing_enter_animation_duration_full).toLong()
            scanningHeaderBackground.alpha = 0f
            scanningHeaderTitle.alpha = 0f
            scanningHeaderDescription.alpha = 0f
            recyclerView.translationY = recyclerView.height.toFloat()
            scanningHeaderBackground.animate().alpha(1f).setDuration(fullDuration).setStartDelay(startDelay).setInterpolator(LinearInterpolator())
            scanningHeaderTitle.animate().alpha(1f).setDuration(fullDuration).setStartDelay(startDelay).setInterpolator(LinearInterpolator())
            scanningHeaderDescription.animate().alpha(1f).setDuration(fullDuration).setStartDelay(startDelay).setInterpolator(LinearInterpolator())
            recyclerView.animate().translationY(0f).setDuration(halfDuration).setStartDelay(startDelay).setInterpolator(LinearOutSlowInInterpolator()).withEndAction {
                canShowReaders = true
                adapter.postUpdate()
                // The adapter always holds a header and a footer, so more than 2 items means at
                // least one reader row, e.g. one reader gives 3. Only then is focus moved to the
                // header and announced to accessibility services.
                if (adapter.itemCount > 2) {
                    headerContainer.requestFocus()
                    headerContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }
            }
        }
    }

    /**
     * Given to each row as its click handler; the row hands back its own device address.
     */
    private fun onReaderClick(address: String) = viewModel.intent(ReadersSettingsViewModel.ViewIntent.BondDevice(address))

    /**
     * Runs for every Scanning state, so it may run many times as devices are found; each run
     * rebuilds the header for the state's model and restages all rows.
     */
    private fun onScanning(state: ReadersSettingsViewModel.State.Scanning) {
        val model = state.model
        scanningHeaderOverlay = when (model) {
            ReaderModel.DatecsV3 -> readerV3ImageOverlay
            else                 -> readerImageOverlay
        }
        // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift when
        // auto-selection changes.
        readerInfoView.visibility = when {
            state.isModelAutoSelected -> View.VISIBLE
            else                      -> View.INVISIBLE
        }

        // The header area is shown only for the two Datecs models; GONE also removes its space for
        // any other model.
        scanningHeader.visibility = when (model) {
            ReaderModel.DatecsV2, ReaderModel.DatecsV3 -> View.VISIBLE
            else                                       -> View.GONE
        }

        datecsCodeAnimation = when (model) {
            ReaderModel.DatecsV2 -> RepeatableAnimatedVectorDrawable(this.readerImageOverlay, R.drawable.anim_datecs_v2_scanning_code_arrow)
            ReaderModel.DatecsV3 -> RepeatableAnimatedVectorDrawable(this.readerV3ImageOverlay, R.drawable.anim_datecs_v3_scanning_code_arrow)
            else                 -> null
        }

        // The header image is named after the model so a shared-element transition can match it by
        // that name; the name is also recorded in sharedElementTags.
        val transitionName = "readerImage-$model"
        sharedElementTags += transitionName
        ViewCompat.setTransitionName(readerImage, transitionName)
        prepareHeaderContainer()

        // Mapping each device also records its transition names in sharedElementTags, as a side
        // effect of toReaderInfo.
        val readers = state.devices.map { it.toReaderInfo(model) }
        // The header uses a colour-neutral image, while each row uses its own device's colour in
        // toReaderInfo.
        val resources = model.toReaderResources(ReaderColor.Unknown)

        // With font scaling on, the header image is left as laid out, the V3 overlay is hidden,
        // and prepareHeaderContainer also skips the fixed header height.
        if (!requireContext().isFontScaleEnabled) {
            readerImage.visibility = View.VISIBLE
            readerImage.setImageResource(resources.image)
        } else {
            readerV3ImageOverlay.visibility = View.GONE
        }
        toolbar.setTitle(resources.textModelName)
        // Rows are staged first; before the enter animation ends they only wait here and are
        // pushed by that animation's end action.
        adapter.scheduledUpdate = readers
        if (canShowReaders) {
            adapter.postUpdate()
        }
    }

    /**
     * Starts the code-arrow animation when the model has one and shows the title, the description
     * and the overlay chosen in onScanning.
     */
    private fun prepareHeaderContainer() {
        datecsCodeAnimation?.start()
        scanningHeaderTitle.setText(R.string.pairing_scanning_start_and_select_header_title)
        // The description string is parsed as HTML in compact mode, so markup inside the resource
        // is rendered instead of shown as text.
        scanningHeaderDescription.text = HtmlCompat.fromHtml(
            getString(R.string.pairing_scanning_start_and_select_header_description),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        scanningHeaderTitle.visibility = View.VISIBLE
        scanningHeaderDescription.visibility = View.VISIBLE
        scanningHeaderOverlay.visibility = View.VISIBLE
        if (!requireContext().isFontScaleEnabled) {
            setHeaderContainerHeight()
        }
    }

    /**
     * Sets the container to the header-height dimension, truncated to whole pixels, and the
     * background behind it to twice that, e.g. 200 px gives a 400 px background. When the height
     * already matches, nothing changes and no layout is requested.
     */
    private fun setHeaderContainerHeight() {
        val height = resources.getDimension(R.dimen.pairing_scanning_header_height).toInt()
        val lp = headerContainer.layoutParams
        if (lp.height != height) {
            lp.height = height
            headerContainer.layoutParams = lp
            val bgLp = scanningHeaderBackground.layoutParams
            bgLp.height = 2 * height
            scanningHeaderBackground.layoutParams = bgLp
            headerContainer.requestLayout()
        }
    }

    /**
     * Transition names are built from the device address, so each device's image and item
     * container get names unique to that address, and both are recorded in sharedElementTags.
     * Image and model name come from the model's resources in the device's own colour.
     */
    private fun Device.toReaderInfo(readerModel: ReaderModel): ScanningReadersAdapter.ReaderInfo {
        val resources = readerModel.toReaderResources(color)
        val imageTransitioName = "readerImage-$address"
        val itemContainerTransitionName = "readerItemContainer-$address"
        sharedElementTags += imageTransitioName
        sharedElementTags += itemContainerTransitionName
        return ScanningReadersAdapter.ReaderInfo(
            ::onReaderClick,
            address,
            code,
            imageTransitioName,
            itemContainerTransitionName,
            resources.image,
            resources.textModelName
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept in a field because onSetupExitTransition inflates the exit transition later, when
        // the destination is known.
        transitionInflater = TransitionInflater.from(requireContext())
        sharedElementEnterTransition = transitionInflater.inflateTransition(R.transition.pairing_scanning_enter_shared_animation)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pairing_fragment_scanning, container, false)
    }

    /**
     * A cancelled ViewPropertyAnimator does not run its end action, so the one that sets
     * canShowReaders and posts adapter updates cannot reach a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView.animate().cancel()
        scanningHeaderTitle.animate().cancel()
        scanningHeaderDescription.animate().cancel()
        datecsCodeAnimation?.stop()
    }

    /**
     * Only a move to BondingFragment gets the scanning exit animation; for any other destination
     * exitTransition is left as it was.
     */
    override fun onSetupExitTransition(destination: Class<out androidx.fragment.app.Fragment>) {
        when (destination) {
            BondingFragment::class.java -> exitTransition = transitionInflater.inflateTransition(R.transition.pairing_scanning_exit_animation)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Holds the enter transition while views are bound; startPostponedEnterTransition at the
        // end releases it, and the one-second timeout starts it anyway if that release never
        // comes.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        densityScalingMetric = resources.displayMetrics.scaledDensity
        scanningHeader = view.findViewById(R.id.pairing_scanning_header_container)
        recyclerView = view.findViewById(R.id.pairing_scanning_list)
        toolbar = view.findViewById(R.id.toolbar)

        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        readerImage = view.findViewById(R.id.pairing_scanning_header_reader_image)
        readerImageOverlay = view.findViewById(R.id.pairing_scanning_header_reader_image_overlay)
        readerV3ImageOverlay = view.findViewById(R.id.pairing_scanning_header_reader_image_overlay_v3)
        scanningHeaderBackground = view.findViewById(R.id.pairing_scanning_header_container_background)
        scanningHeaderTitle = view.findViewById(R.id.pairing_scanning_header_title)
        scanningHeaderDescription = view.findViewById(R.id.pairing_scanning_readers_header_description)
        headerContainer = view.findViewById(R.id.pairing_scanning_reader_image_container)

        // Default overlay until the first Scanning state picks one for its model;
        // prepareHeaderContainer reads this field, so it must be set before any state arrives.
        scanningHeaderOverlay = readerImageOverlay

        readerInfoView = view.findViewById(R.id.pairing_scanning_reader_info)
        readerInfoView.setOnClickListener { viewModel.intent(ReadersSettingsViewModel.ViewIntent.Info) }

        adapter = ScanningReadersAdapter(layoutInflater)

        recyclerView.layoutManager = LinearLayoutManager(requireContext(), androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // Default item animations are off, so new rows appear only through ReaderViewHolder's own
        // transition.
        recyclerView.itemAnimator = null

        val appBarLayout = view.findViewById<AppBarLayout>(R.id.pairing_app_bar_layout)
        val layoutParams = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        // The app bar's CoordinatorLayout behavior is replaced by a ScrollBehavior built around
        // the list.
        layoutParams.behavior = ScrollBehavior(recyclerView)
        appBarLayout.layoutParams = layoutParams

        // The field outlives the view, so it is reset here. Otherwise a recreated view would show
        // readers before its enter animation runs. A restored view skips that animation, so it
        // shows readers at once.
        canShowReaders = savedInstanceState != null
        // Bound to the view lifecycle, so observation ends with the view and a recreated view
        // subscribes again.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)

        if (savedInstanceState == null) {
            // Posted so the list has been laid out and its height is known when the slide-in
            // starts; a restored view skips this animation.
            view.post(::onEnterAnimation)
        }
        startPostponedEnterTransition()
    }

    companion object {
        fun newInstance(): Fragment {
            return ScanningFragment()
        }
    }
}
