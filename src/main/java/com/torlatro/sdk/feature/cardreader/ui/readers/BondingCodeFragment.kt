/*
 * Shows a card reader's pairing code during bonding, driven by the activity-scoped view model's
 * state. The observer sends ConfirmCode and ConfirmCodeOnReader states to updateView, which sets
 * the images, animations, code text and accessibility announcement, and tags the reader image for
 * a shared-element transition. The enter transition is postponed for up to one second and started
 * once the views are filled in. While a transition is running, the step that shows the description
 * is stored and later run by the transition listener.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.animation.Animator
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import com.torlatro.sdk.commons.accessibility.accessibilityManager
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

internal class BondingCodeFragment : Fragment(), TransitionController {

    companion object {
        fun newInstance(): Fragment = BondingCodeFragment()
    }

    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * Transition names given to readerImage; names are only added here, one per distinct device
     * address seen.
     */
    override val sharedElementTags = mutableSetOf<String>()

    private lateinit var contentRoot: ViewGroup
    private lateinit var readerImage: ImageView
    private lateinit var readerOverlayImage: ImageView
    private lateinit var readerConfirmImage: ImageView
    private lateinit var codeText: TextView
    private lateinit var v3CodeText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var confirmCodeText: TextView
    private lateinit var v3ReaderOnScreenConfirmImage: ImageView
    private lateinit var toolbar: Toolbar

    private var blinkAnimation: Animator? = null
    private var readerOverlayAnimation: Animator? = null

    /**
     * True from onCreate or onSetupEnterTransition until the listener sees a transition end or
     * cancel; while it is true, state handlers defer their visibility step.
     */
    private var isTransitionPostponed = false
    /**
     * Holds just one deferred action, so a later state replaces an earlier pending one.
     */
    private var postponedTransition: (() -> Unit)? = null

    private val postponedTransitionListener = object : TransitionListenerAdapter() {
        // Runs and clears the pending action, then clears the flag so states that arrive later
        // apply at once.
        private fun performPostponedTransition() {
            postponedTransition?.invoke()
            postponedTransition = null
            isTransitionPostponed = false
        }

        // Cancel is handled like end, so the deferred action still runs when a transition is
        // interrupted.
        override fun onTransitionCancel(transition: Transition) {
            super.onTransitionCancel(transition)
            performPostponedTransition()
        }

        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            performPostponedTransition()
        }
    }

    /**
     * Any other state is ignored and leaves the view unchanged.
     */
    private val observer = Observer<State> {
        when (it) {
            is State.ConfirmCode -> onConfirmCode(it)
            is State.ConfirmCodeOnReader -> onConfirmCodeOnReader(it)
            else -> Unit
        }
    }

    /**
     * DatecsV3 has its own image set; every other model uses the V2 images.
     */
    private fun getReaderPairingImageResource(color: ReaderColor?, readerModel: ReaderModel): Int {
        return when (readerModel) {
            ReaderModel.DatecsV3 -> getV3ReaderPairingImageResource(color)
            else -> getV2ReaderPairingImageResource(color)
        }
    }

    /**
     * A null color, or any color other than Black and Ocean, gives the white image.
     */
    private fun getV2ReaderPairingImageResource(color: ReaderColor?): Int {
        return when (color) {
            ReaderColor.Black -> R.drawable.card_reader_pairing_datecs_v2_black
            ReaderColor.Ocean -> R.drawable.card_reader_pairing_datecs_v2_ocean
            else -> R.drawable.card_reader_pairing_datecs_v2_white
        }
    }

    /**
     * V3 has only black and white images, so Ocean or null gives white.
     */
    private fun getV3ReaderPairingImageResource(color: ReaderColor?): Int {
        return when (color) {
            ReaderColor.Black -> R.drawable.card_reader_pairing_datecs_v3_black
            else -> R.drawable.card_reader_pairing_datecs_v3_white
        }
    }

    /**
     * Unlike onConfirmCodeOnReader, this handler also sends a ConfirmCode intent to the view model
     * each time the state is observed.
     */
    private fun onConfirmCode(it: State.ConfirmCode) {
        if (isTransitionPostponed) {
            postponedTransition = { performConfirmCode() }
        } else {
            performConfirmCode()
        }
        viewModel.intent(ViewIntent.ConfirmCode)
        updateView(it.model, it.code, it.device.color)
        prepareSharedElementTransition(it.device.address, it.model, it.device.color)
    }

    private fun onConfirmCodeOnReader(it: State.ConfirmCodeOnReader) {
        if (isTransitionPostponed) {
            postponedTransition = { performConfirmCodeOnReader() }
        } else {
            performConfirmCodeOnReader()
        }
        updateView(it.model, it.code, it.device.color)
        prepareSharedElementTransition(it.device.address, it.model, it.device.color)
    }

    internal fun performConfirmCode() {
        descriptionText.isVisible = true
    }

    internal fun performConfirmCodeOnReader() {
        descriptionText.isVisible = true
    }

    private fun prepareSharedElementTransition(
        address: String,
        readerModel: ReaderModel,
        readerColor: ReaderColor?
    ) {
        // The name depends only on the address, e.g. address "AA" gives "readerImage-AA". Adding
        // it to a set means repeated states for the same device add no duplicate.
        val name = "readerImage-$address"
        ViewCompat.setTransitionName(readerImage, name)
        sharedElementTags.add(name)
    }

    private fun updateView(readerModel: ReaderModel, code: String, readerColor: ReaderColor?) {
        val confirmReaderResource = when (readerModel) {
            ReaderModel.DatecsV3 -> R.drawable.card_reader_datecs_v3_pulse_confirm
            else -> R.drawable.card_reader_datecs_v2_pulse_confirm
        }
        readerConfirmImage.setImageResource(confirmReaderResource)
        // The animators are null until onViewCreated loads them; the safe calls then skip the
        // blink.
        blinkAnimation?.setTarget(readerConfirmImage)
        blinkAnimation?.start()
        // A null color is mapped to Unknown for this lookup. The overlay image below gets the raw
        // color, where null falls back to white.
        val resources = readerModel.toReaderResources(readerColor ?: ReaderColor.Unknown)

        toolbar.setTitle(resources.textModelName)
        // Converts 18dp to pixels, e.g. 36px at density 2.0. Setting the result in PX units means
        // the user's font scale is not applied to the code.
        val textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            18f,
            this@BondingCodeFragment.resources.displayMetrics
        )
        codeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        codeText.text = code

        v3CodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        v3CodeText.text = code

        // Posting lets the views filled in by this call be laid out before the postponed enter
        // transition starts. This ends the one-second wait early.
        contentRoot.post { startPostponedEnterTransition() }

        readerImage.setImageResource(resources.image)
        val overlayImageResourceId = getReaderPairingImageResource(readerColor, readerModel)
        readerOverlayImage.setImageResource(overlayImageResourceId)
        readerOverlayImage.contentDescription = getString(resources.textModelName)
        readerOverlayAnimation?.setTarget(readerOverlayImage)
        readerOverlayAnimation?.start()

        // Exactly one of the two code views is shown. Only V3 also shows the on-screen confirm
        // image.
        if (readerModel == ReaderModel.DatecsV3) {
            codeText.isVisible = false
            v3CodeText.isVisible = true
            v3ReaderOnScreenConfirmImage.isVisible = true
        } else {
            codeText.isVisible = true
            v3CodeText.isVisible = false
            v3ReaderOnScreenConfirmImage.isVisible = false
        }

        // Each character of the code is followed by a space in the spoken text
        val text = String.format(
            getString(R.string.paring_confirm_code_card_reader_v2),
            code.replace(".".toRegex(), "$0 ")
        )
        // For code "1234" the formatted argument is "1 2 3 4 ", so screen readers read the digits
        // one at a time. The same text is the content description and is announced right away.
        confirmCodeText.contentDescription = text
        requireContext()
            .accessibilityManager
            .announceText(text)

        // Other models keep whatever description text the layout defines.
        if (readerModel == ReaderModel.DatecsV3) {
            descriptionText.setText(R.string.v3_pairing_bonding_compare_and_confirm_subtitle)
        }
    }

    /**
     * The enter transition shares the postponing listener. The `!!` throws if the transition
     * resource inflates to null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(TransitionInflater.from(requireContext())) {
            enterTransition = inflateTransition(R.transition.pairing_bonding_code_enter_animation)!!
                .addListener(postponedTransitionListener)
            exitTransition = inflateTransition(R.transition.pairing_bonding_code_exit_animation)
        }
        // Set before any view exists, so states that arrive during the first enter transition
        // defer their visibility step.
        isTransitionPostponed = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.pairing_fragment_bonding_code, container, false)

    /**
     * Listeners are removed before cancel so no animator callback fires while the view is torn
     * down. The animator objects themselves stay in their fields.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        blinkAnimation?.removeAllListeners()
        blinkAnimation?.cancel()

        readerOverlayAnimation?.removeAllListeners()
        readerOverlayAnimation?.cancel()
    }

    /**
     * The shared-element enter transition uses the same listener, so whichever transition ends or
     * is cancelled first runs the pending action.
     */
    override fun onSetupEnterTransition(origin: Class<out Fragment>) {
        super.onSetupEnterTransition(origin)
        sharedElementEnterTransition = TransitionInflater
            .from(requireContext())
            .inflateTransition(R.transition.pairing_bonding_code_enter_shared_animation)!!
            .addListener(postponedTransitionListener)
        isTransitionPostponed = true
    }

    /**
     * isInvisible keeps each view's layout space, so the layout does not shift while the exit
     * transition runs.
     */
    override fun onSetupExitTransition(destination: Class<out Fragment>) {
        super.onSetupExitTransition(destination)
        readerConfirmImage.isInvisible = true
        readerOverlayImage.isInvisible = true
        codeText.isInvisible = true
        v3CodeText.isInvisible = true
        v3ReaderOnScreenConfirmImage.isInvisible = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If updateView never posts the start, the enter transition begins by itself after one
        // second.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        contentRoot = view.findViewById(R.id.pairing_bonding_code_content)
        readerImage = view.findViewById(R.id.pairing_bonding_code_reader_image)

        readerOverlayImage = view.findViewById(R.id.pairing_bonding_code_reader_image_overlay)
        // The overlay and confirm images start fully transparent until updateView starts their
        // animators.
        readerOverlayImage.alpha = 0.0f
        codeText = view.findViewById(R.id.pairing_bonding_code_title)
        v3CodeText = view.findViewById(R.id.pairing_v3_bonding_code_title)
        descriptionText = view.findViewById(R.id.pairing_bonding_code_description)
        confirmCodeText = view.findViewById(R.id.pairing_bonding_code_subject)

        readerConfirmImage = view.findViewById(R.id.pairing_bonding_code_reader_image_confirm)
        readerConfirmImage.alpha = 0.0f

        blinkAnimation = AnimatorInflaterCompat.loadAnimator(
            requireContext(),
            R.animator.pairing_pair_mode_check_button_blink
        )

        readerOverlayAnimation = AnimatorInflaterCompat.loadAnimator(
            requireContext(),
            R.animator.pairing_pair_mode_reader_overlap_alpha
        )

        v3ReaderOnScreenConfirmImage = view.findViewById(R.id.pairing_v3_bonding_code_reader_button_on_screen_confirm)

        toolbar = view.findViewById(R.id.toolbar)
        // Back navigation is handed to the hosting activity.
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // Observing with viewLifecycleOwner stops delivery at onDestroyView and resumes with the
        // new view. Because the views are bound above, no state reaches updateView before the
        // lateinit fields are set.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }
}
