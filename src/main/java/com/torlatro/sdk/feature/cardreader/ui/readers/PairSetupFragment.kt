/*
 * Walks the user through readying a card reader for pairing, swapping one container between a
 * power-on scene and a pair-mode scene as the activity-scoped view model's state changes. onCreate
 * loads the transitions. onViewCreated finds the views, builds both scenes and the animations,
 * hides the animated overlays and starts observing state. Each instruction state goes to a handler
 * that names the shared element, starts its own animations, stops and hides the other step's,
 * fills in the toolbar and image, and moves to its scene. In both scenes the next button sends
 * Continue, and any model other than DatecsV1 throws AssertionError.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.animation.Animator
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

internal class PairSetupFragment : Fragment(), TransitionController {

    /**
     * Scoped to the activity, so this fragment and the screens around it share one view model and
     * one state stream.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    /**
     * Receives one transition name per reader model shown; being a set, showing a model again adds
     * nothing new.
     */
    override val sharedElementTags = mutableSetOf<String>()

    private lateinit var readerImage: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var readerImageBluetoothIcon: ImageView
    private lateinit var powerOnAnimTop: ImageView
    private lateinit var powerOnAnimSide: ImageView
    private lateinit var toolbar: Toolbar
    private lateinit var scenePowerOn: Scene
    private lateinit var scenePairMode: Scene
    private lateinit var sceneContainer: ViewGroup

    private lateinit var powerOnTransition: Transition
    private lateinit var pairModeTransition: Transition

    /**
     * Nullable and created in onViewCreated, so the stop calls in onDestroyView are null-safe even
     * if no state ever arrived.
     */
    private var blinkAnimation: Animator? = null
    private var glowAnimation: AnimatedVectorDrawableCompat? = null
    private var datecsV1ArrowAnimation: AnimatedVectorDrawableCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both scene transitions must be ready before onViewCreated, because the observer can pick
        // one as soon as the first state is delivered.
        val transitionInflater = TransitionInflater.from(requireContext())
        sharedElementEnterTransition =
            transitionInflater.inflateTransition(R.transition.pairing_pair_setup_enter_shared_animation)
        powerOnTransition =
            transitionInflater.inflateTransition(R.transition.pairing_pair_setup_power_on_slide_animation)!!
        pairModeTransition =
            transitionInflater.inflateTransition(R.transition.pairing_pair_setup_pair_mode_slide_animation)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pairing_fragment_pair_setup, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // These drawables and animators are bound to views of the layout being destroyed, so they
        // are stopped and their callbacks cleared here.
        stopPairModeAnimations()
        stopPowerOnAnimations()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Holds the shared-element enter transition until a state handler has set the reader
        // image, or for at most one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        readerImage = view.findViewById(R.id.pairing_pair_setup_reader_image)
        readerImageOverlay = view.findViewById(R.id.pairing_pair_setup_reader_image_overlay)
        readerImageBluetoothIcon =
            view.findViewById(R.id.pairing_pair_setup_reader_image_bluetooth_icon)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        powerOnAnimTop = view.findViewById(R.id.pairing_power_on_animation_top)
        powerOnAnimSide = view.findViewById(R.id.pairing_power_on_animation_side)

        sceneContainer = view.findViewById(R.id.pairing_pair_setup_scene_container)

        layoutInflater.inflate(
            R.layout.pairing_fragment_pair_setup_power_on_scene,
            sceneContainer,
            false
        ).findViewById<Button>(R.id.pairing_pair_setup_scene_next_button).setOnClickListener {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
        }

        layoutInflater.inflate(
            R.layout.pairing_fragment_pair_setup_pair_mode_scene,
            sceneContainer,
            false
        ).findViewById<Button>(R.id.pairing_pair_setup_scene_next_button).setOnClickListener {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
        }

        // Both scenes use sceneContainer as their root, and the library caches them per root and
        // layout, so the identity checks against getCurrentScene below work.
        scenePowerOn = Scene.getSceneForLayout(
            sceneContainer,
            R.layout.pairing_fragment_pair_setup_power_on_scene,
            requireContext()
        )
        scenePairMode = Scene.getSceneForLayout(
            sceneContainer,
            R.layout.pairing_fragment_pair_setup_pair_mode_scene,
            requireContext()
        )

        blinkAnimation = AnimatorInflaterCompat.loadAnimator(
            requireContext(),
            R.animator.pairing_pair_mode_check_button_blink
        )

        glowAnimation = AnimatedVectorDrawableCompat.create(
            requireContext(), R.drawable.anim_datecs_v1_pairing_mode_pulse
        )

        datecsV1ArrowAnimation = AnimatedVectorDrawableCompat.create(
            requireContext(), R.drawable.anim_datecs_v1_power_on_arrow
        )

        // Every overlay starts invisible so the handlers can fade in only the ones that belong to
        // the current step.
        powerOnAnimTop.alpha = 0f
        powerOnAnimSide.alpha = 0f
        readerImageOverlay.alpha = 0f
        readerImageBluetoothIcon.alpha = 0f

        // Observing with viewLifecycleOwner stops delivery after onDestroyView, when the lateinit
        // views would point to a discarded layout.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    /**
     * Shows the DatecsV1 power-on arrow on the top overlay, starting the drawable only when it is
     * not already running, so repeated states do not restart it.
     */
    private fun onDatecsV1PowerOn(duration: Long) {
        powerOnAnimTop.setImageDrawable(datecsV1ArrowAnimation)
        datecsV1ArrowAnimation?.run {
            if (!isRunning) {
                start()
            }
        }
        // The half-duration value serves as both delay and length, so the fade ends after two
        // halves; with 300 ms it starts at 300 ms and is fully visible at 600 ms.
        powerOnAnimTop.animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)
    }

    /**
     * Puts the pulsing glow on the overlay and the Bluetooth badge on the icon view, then fades
     * both in using the same delay-then-fade timing as the power-on arrow.
     */
    private fun onDatecsV1PairMode(duration: Long) {
        readerImageOverlay.setImageDrawable(glowAnimation)
        readerImageBluetoothIcon.setImageResource(R.drawable.pairing_bluetooth_datecs_v1)
        glowAnimation?.run {
            if (!isRunning) {
                start()
            }
        }
        readerImageBluetoothIcon.animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)

        readerImageOverlay.animate()
            .alpha(1f)
            .setStartDelay(duration)
            .setDuration(duration)
    }

    private fun stopPowerOnAnimations() {
        datecsV1ArrowAnimation?.clearAnimationCallbacks()
        datecsV1ArrowAnimation?.stop()
    }

    private fun stopPairModeAnimations() {
        blinkAnimation?.cancel()
        blinkAnimation?.removeAllListeners()

        glowAnimation?.clearAnimationCallbacks()
        glowAnimation?.stop()
    }

    /**
     * Handles the pair-mode state by reversing the power-on setup, then switching the container to
     * scenePairMode.
     */
    private fun onShowPairModeInstructions(state: ReadersSettingsViewModel.State.ShowPairingModeInstructions) {
        // The name depends on the model, so the image matches the element with the same name on
        // the screen it came from.
        val sharedName = "readerImage-${state.model}"
        sharedElementTags.add(sharedName)
        ViewCompat.setTransitionName(readerImage, sharedName)

        // Read here through the fragment's resources, before the next line declares a local
        // resources that hides them for the rest of the method.
        val duration =
            resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()

        val resources = state.model.toReaderResources(ReaderColor.Unknown)
        // Starts the model's pair-mode animations; any model other than DatecsV1 throws here,
        // before views or scenes are touched.
        when (state.model) {
            ReaderModel.DatecsV1 -> onDatecsV1PairMode(duration)
            else -> throw AssertionError("Not supported model ${state.model}")
        }

        // The arrow belongs to the power-on step, so it is stopped and both arrow views are made
        // transparent again.
        stopPowerOnAnimations()

        powerOnAnimTop.alpha = 0f
        powerOnAnimSide.alpha = 0f

        toolbar.setTitle(resources.textModelName)
        readerImage.setImageResource(resources.image)
        readerImage.contentDescription = getString(resources.textModelName)

        // Posted so the enter transition resumes after the new image has been laid out, not while
        // the old one is still showing.
        readerImage.post(this::startPostponedEnterTransition)

        // Set before TransitionManager.go, which inflates the scene's layout again and then runs
        // this action, so the listener and the formatted text must be applied here each time.
        scenePairMode.setEnterAction {
            // scenePowerOn.sceneRoot is the same sceneContainer, which by now holds the freshly
            // inflated pair-mode layout.
            val description =
                scenePowerOn.sceneRoot.findViewById<TextView>(R.id.pairing_pair_setup_scene_description)
            when (state.model) {
                ReaderModel.DatecsV1 -> {
                    description.setInstructionsFormatted()

                    scenePowerOn.sceneRoot.findViewById<View>(R.id.paring_content_description)
                        .requestAccessibilityFocus()
                    scenePairMode.sceneRoot.findViewById<Button>(R.id.pairing_pair_setup_scene_next_button)
                        .setOnClickListener {
                            viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
                        }
                }
                else -> throw AssertionError("Not supported model ${state.model}")
            }
        }

        // Coming from power-on animates with pairModeTransition, re-entering pair mode only
        // rebuilds the layout without animating, and with no current scene the library's default
        // transition is used.
        val current = Scene.getCurrentScene(sceneContainer)
        when (current) {
            scenePowerOn -> TransitionManager.go(scenePairMode, pairModeTransition)
            scenePairMode -> TransitionManager.go(scenePairMode, null)
            else -> TransitionManager.go(scenePairMode)
        }
    }

    /**
     * Mirrors onShowPairModeInstructions for the power-on step: pair-mode animations are stopped,
     * the glow and badge hidden, and scenePowerOn entered.
     */
    private fun onShowPowerOnInstructions(state: ReadersSettingsViewModel.State.ShowPowerOnInstructions) {
        val sharedName = "readerImage-${state.model}"
        sharedElementTags.add(sharedName)
        ViewCompat.setTransitionName(readerImage, sharedName)

        val duration =
            resources.getInteger(R.integer.pairing_enter_animation_duration_half).toLong()

        // This local is the model's resource bundle, not Android Resources; textModelName feeds
        // both the toolbar title and the image's content description.
        val resources = state.model.toReaderResources(ReaderColor.Unknown)
        when (state.model) {
            ReaderModel.DatecsV1 -> onDatecsV1PowerOn(duration)
            else -> throw AssertionError("Not supported model ${state.model}")
        }

        stopPairModeAnimations()

        readerImageOverlay.alpha = 0f
        readerImageBluetoothIcon.alpha = 0f

        toolbar.setTitle(resources.textModelName)
        readerImage.setImageResource(resources.image)
        readerImage.contentDescription = getString(resources.textModelName)

        readerImage.post(this::startPostponedEnterTransition)

        // Runs after each inflation of the power-on layout, making the description visible, moving
        // accessibility focus to it and re-attaching the Continue listener.
        scenePowerOn.setEnterAction {
            val description =
                scenePowerOn.sceneRoot.findViewById<TextView>(R.id.pairing_pair_setup_scene_description)
            description.visibility = View.VISIBLE
            description.requestAccessibilityFocus()

            scenePowerOn.sceneRoot.findViewById<Button>(R.id.pairing_pair_setup_scene_next_button)
                .setOnClickListener {
                    viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
                }
        }

        // The same three cases as in pair mode, with powerOnTransition used only when coming from
        // the pair-mode scene.
        val current = Scene.getCurrentScene(sceneContainer)
        when (current) {
            scenePairMode -> TransitionManager.go(scenePowerOn, powerOnTransition)
            scenePowerOn -> TransitionManager.go(scenePowerOn, null)
            else -> TransitionManager.go(scenePowerOn)
        }
    }

    // Replaces the placeholder glyph in the description with an inline icon scaled to the line height
    private fun TextView.setInstructionsFormatted() {
        // The placeholder character is put into the string resource as its format argument, and
        // the result is parsed as HTML.
        val text = getString(R.string.pairing_pair_mode_datecs_v1_description, "\uf041")
        val formatted = SpannableString(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT))

        // The span covers just the one placeholder character, from its index in the formatted text
        // string.
        val start = text.indexOf("\uf041")
        val end = start + 1

        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.otto_icon_circles_circle_tick_filled_s)
        // With no drawable the text is still set, but the placeholder character stays as plain
        // text.
        if (drawable != null) {
            val lineHeight = lineHeight
            // Scales the icon to the line height and keeps its aspect ratio in whole pixels: a
            // 24×24 icon with lineHeight 40 becomes 40×40, and a 48×24 icon becomes 80×40.
            drawable.setBounds(0, 0, drawable.intrinsicWidth * lineHeight / drawable.intrinsicHeight, lineHeight)

            val span = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
            formatted.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        setText(formatted)
    }

    /**
     * Only the two instruction states change this screen; any other state is ignored, leaving the
     * current scene as it is.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.ShowPowerOnInstructions -> onShowPowerOnInstructions(state)
            is ReadersSettingsViewModel.State.ShowPairingModeInstructions -> onShowPairModeInstructions(state)
            else -> Unit
        }
    }

    companion object {
        /**
         * Takes no arguments, since everything the fragment shows comes from the shared view
         * model's state.
         */
        fun newInstance(): Fragment = PairSetupFragment()
    }
}
