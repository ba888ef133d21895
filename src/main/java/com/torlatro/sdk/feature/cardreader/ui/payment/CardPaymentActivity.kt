/*
 * Runs a card payment screen as a fragment. It reads the CardPayment action from the SDK view
 * model, starts the payment view model in onStart and stops it in onStop. It swaps child fragments
 * in one container as transaction states arrive, which flow through transactionStateObserver into
 * navigate, onCompleted or onFailed. Prompt states drive a cancel-confirmation dialog whose
 * buttons send intents back to the same view model. High-contrast and speech modes in the
 * transaction info restyle the activity theme and window, and a nested deprecated builder turns an
 * amount and reference into a charge intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.ondevice.OnPhonePaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.payment.onreader.OnReaderPaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import com.torlatro.sdk.feature.cardreader.ui.util.show
import com.torlatro.sdk.feature.tipping.ui.utils.obtainBoolean
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * Screen that takes care of accepting a card payment.
 */
@Suppress("TooManyFunctions")
class CardPaymentActivity : TorlatroFragment() {

	/**
	 * Resolved on first access, which comes from the getters below when onStart sends the Start
	 * intent. Any action that is not CardPayment throws IllegalArgumentException at that point.
	 */
	private val action: CardAction.CardPayment by lazy {
		sdkViewModel.action as? CardAction.CardPayment ?: throw IllegalArgumentException("The Action must be of type CardPayment")
	}

	private val amount: Long get() = action.amount

	// Feature flags: 4 = installments, 1 = tipping
	private val features: Long
		get() {
			// Bits are ORed together, so with installments and tipping both enabled the result is
			// 4 or 1 = 5; with neither it stays 0.
			var features = 0L
			if (action.enableInstallments) features = features or 4L
			if (action.tippingConfiguration?.isTippingEnabled() == true) features = features or 1L
			return features
		}

	private val reference: TransactionReference get() = action.reference

	private val tippingConfiguration: InternalTippingConfiguration? get() = action.tippingConfiguration

	/**
	 * Scoped to the hosting activity, so child payment fragments that also use activityViewModels
	 * see the same instance and state.
	 */
	private val viewModel: CardPaymentViewModel by activityViewModels()

	/**
	 * Each state is handed to this factory, which asks the on-reader and on-phone providers for a
	 * fragment container to show.
	 */
	private val factory = PaymentsFragmentsFactory.create(
		listOf(
			OnReaderPaymentsFragmentsProvider(),
			OnPhonePaymentsFragmentsProvider(),
		)
	)

	/**
	 * Last applied contrast type, kept so adjustTheme restyles only when the type actually
	 * changes.
	 */
	private var highContrastMode: HighContrastModeType? = null

	/**
	 * Container currently shown; its tag decides duplicate skipping and its exitTransition
	 * animates it out.
	 */
	private var lastPage: FragmentContainer? = null

	/**
	 * Set when a PinEntrance state arrives and reported only if the user then confirms
	 * cancellation.
	 */
	private var clickedCancelPaymentEvent: InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance? = null

	private var dialog: AlertDialog? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		// Set before inflation so the layout resolves theme attributes against the default
		// contrast style.
		requireActivity().setTheme(R.style.Theme_Contrast_Default)
		return inflater.inflate(R.layout.cardreader_payment_container, container, false)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Cancels active transactions only while the SDK is still initialized.
		if (TorlatroSDK.isInitialized()) {
			viewModel.intent(PaymentViewModel.ViewIntent.CancelActiveTransactions)
			viewModel.transactionState.removeObservers(this)
		}
	}

	override fun onStart() {
		super.onStart()
		// Sent on every start, so returning to the foreground restarts the view model with the
		// same amount, reference, tipping config and feature bits.
		viewModel.intent(PaymentViewModel.ViewIntent.Start(amount, reference, tippingConfiguration, features))
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		viewModel.transactionState.observe(viewLifecycleOwner, transactionStateObserver)
		viewModel.state.observe(viewLifecycleOwner, promptStateObserver)
		requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, false) {
			Log.d("#####", "In here?")
			viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel)
		}
	}

	override fun onStop() {
		super.onStop()
		viewModel.intent(PaymentViewModel.ViewIntent.Stop)
	}

	/**
	 * Built at construction, before any lifecycle callback, so it exists when onViewCreated
	 * registers it.
	 */
	private val transactionStateObserver = Observer<PaymentViewModel.State> {
		when (it) {
			is PaymentViewModel.State.Failed -> onFailed(it)
			is PaymentViewModel.State.Completed -> onCompleted(it)
			else -> navigate(it)
		}
	}

	private fun adjustTheme(accessibilityMode: AccessibilityMode) {
		// Only HighContrast and SpeechMode carry a type; any other mode returns and leaves the
		// current theme untouched.
		val type = when (accessibilityMode) {
			is AccessibilityMode.HighContrast -> accessibilityMode.type
			is AccessibilityMode.SpeechMode -> accessibilityMode.type
			else -> return
		}
		if (highContrastMode != type) {
			highContrastMode = type
			applyTheme(type)
		}
	}

	private fun applyTheme(themeMode: HighContrastModeType) {
		// A type without a style mapping skips applyStyle, but the window is still refreshed from
		// the current theme.
		toThemeRes(themeMode)?.let { requireActivity().theme.applyStyle(it, true) }
		applyThemeToWindow()
	}

	private fun applyThemeToWindow() {
		// Colors fall back to 0 when the theme lacks the attribute.
		requireActivity().window.statusBarColor = requireActivity().theme.obtainColor(android.R.attr.statusBarColor, 0)
		requireActivity().window.decorView.setBackgroundColor(requireActivity().theme.obtainColor(android.R.attr.colorBackground, 0))
		val lightBar = requireActivity().theme.obtainBoolean(android.R.attr.windowLightStatusBar, false)
		val decorView = requireActivity().window.decorView
		var flags = decorView.systemUiVisibility
		// Sets or clears only the light-status-bar bit, keeping the other visibility flags as they
		// were.
		flags = if (lightBar) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
		requireActivity().window.decorView.systemUiVisibility = flags
	}

	private fun toThemeRes(mode: HighContrastModeType): Int? {
		return when (mode) {
			HighContrastModeType.HighContrastWhiteOnBlack -> R.style.Theme_Contrast_1
			HighContrastModeType.HighContrastBlackOnYellow -> R.style.Theme_Contrast_2
			HighContrastModeType.HighContrastBlackOnWhite -> R.style.Theme_Contrast_3
			HighContrastModeType.HighContrastWhiteOnBlue -> R.style.Theme_Contrast_4
			else -> null
		}
	}

	private val promptStateObserver = Observer<CardPaymentViewModel.State> {
		when (it) {
			is CardPaymentViewModel.State.PromptVisible -> {
				// The dialog is built once and reused while the prompt stays visible, so repeated
				// PromptVisible states do not stack dialogs.
				if (dialog == null) {
					dialog = AlertDialog.Builder(requireActivity(), R.style.ZalsaVel_Theme_Dialog)
						.cancelPaymentPrompt(::onPositiveButton, ::onNegativeButton)
						.create()
				}
				dialog?.show(this@CardPaymentActivity)
			}

			is CardPaymentViewModel.State.Finished -> {
				sdkViewModel.finish()
			}

			else -> {
				// Any other prompt state closes the dialog and drops it, so the next prompt builds
				// a fresh one.
				dialog?.dismiss()
				dialog = null
			}
		}
	}

	private fun navigate(state: PaymentViewModel.State) {
		if (state is PaymentViewModel.State.PinEntrance) {
			clickedCancelPaymentEvent = InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance(state.info)
		}
		if (state is PaymentViewModel.StateWithTransactionInfo) {
			adjustTheme(state.info.accessibilityMode)
		}
		val activity = requireActivity()
		// The factory gets the previous page tag and the state; a null container leaves the
		// current screen unchanged.
		val fragmentContainer = factory.onCreateFragmentContainer(activity, lastPage?.tag, state)
		fragmentContainer?.run {
			// Every tag except CardReadersActivity skips a replace when it matches the page
			// already shown; that tag is always replaced again.
			if (skipIfAlreadyShown(this.tag)) {
				if (lastPage?.tag == this.tag) return
			}
			val fragment = this.factory.invoke()
			val exit = childFragmentManager.findFragmentById(R.id.cardreader_root_container) as? PaymentFragment
			val exitTransition = lastPage?.exitTransition?.invoke(this.tag)
			// When the outgoing fragment animates out, the new screen's entry is delayed by the
			// exit animation duration so the two do not overlap.
			if (exit != null && exitTransition != null) {
				this.enterTransition?.startDelay = resources.getInteger(R.integer.payment_exit_animation_duration).toLong()
			}
			fragment.enterTransition = this.enterTransition
			exit?.exitTransition = exitTransition
			val arguments = fragment.arguments ?: Bundle()
			// Lets the outgoing fragment copy data into the incoming fragment's bundle before the
			// swap.
			exit?.prepareArguments(arguments)
			fragment.arguments = arguments
			exit?.onDetaching()
			// Runs synchronously and is not added to the back stack, so lastPage below matches
			// what is on screen and back cannot pop to an earlier step.
			childFragmentManager.beginTransaction()
				.disallowAddToBackStack()
				.setReorderingAllowed(true)
				.replace(R.id.cardreader_root_container, fragment)
				.commitNowAllowingStateLoss()
			lastPage = this
		}
	}

	private fun skipIfAlreadyShown(fragmentClass: Class<out Fragment>): Boolean {
		return fragmentClass != CardReadersActivity::class.java
	}

	private fun onCompleted(state: PaymentViewModel.State.Completed) {
		sdkViewModel.prepareResult(CardPaymentResult.Completed(state.result, state.readerConnectionType))
		// A DatecsV3 reader with a chip entry gets no delay; every other completion waits 2000 ms.
		// The result is prepared before either finish.
		val delay = if (state.cardReaderInfo.model == ReaderModel.DatecsV3 && state.cardEntryMode == CardEntryMode.Chip) {
			0L
		} else 2000L
		// Without a gratuity the flow finishes at once, otherwise after the delay
		if (((state.info.gratuity as? GratuityInfo.Value)?.amount ?: 0L) == 0L) {
			sdkViewModel.finish()
		} else {
			Handler(Looper.getMainLooper()).postDelayed({
				sdkViewModel.finish()
			}, delay)
		}
	}

	private fun onFailed(state: PaymentViewModel.State.Failed) {
		val paymentResult = state.reason.toPaymentResult(state.readerConnectionType)
		// Only TorlatroResult values are prepared; other reasons leave the result unset.
		if (paymentResult is TorlatroResult) {
			sdkViewModel.prepareResult(paymentResult)
		}

		// User cancellations close the flow; other failures go through navigate so the factory can
		// show a failure screen.
		if (state.reason is TransactionFailureReason.CanceledByUser) {
			sdkViewModel.finish()
		} else {
			navigate(state)
		}
	}

	internal fun onNegativeButton() {
		viewModel.intent(CardPaymentViewModel.ViewIntent.DismissTransactionCancel)
	}

	internal fun onPositiveButton() {
		reportClickedCancelPaymentInPinEntrance()
		viewModel.intent(CardPaymentViewModel.ViewIntent.ConfirmTransactionCancel)
	}

	private fun reportClickedCancelPaymentInPinEntrance() {
		// Returns without reporting when no PIN entrance state was seen.
		clickedCancelPaymentEvent ?: return
		InternalDependencyHolder.instance.analyticsReporter.report(clickedCancelPaymentEvent!!)
	}

	/**
	 * The builder for activity intent
	 * @property amount amount to charge
	 * @property reference reference
	 */
	@Deprecated(
		level = DeprecationLevel.WARNING,
		message = "Deprecated way to create intent for the SDK, use Actions instead.",
		replaceWith = ReplaceWith(
			expression = "CardReaderAction.Payment().charge(context)",
			imports = ["com.torlatro.sdk.feature.cardreader.ui.CardReaderAction", "com.torlatro.sdk.charge"],
		),
	)
	class IntentBuilder(private val context: Context) {
		/**
		 * Starts at -1 so build rejects a builder whose amount was never set; an explicit 0 passes
		 * the check.
		 */
		private var amount: Long = -1L
		private var reference: TransactionReference? = null
		private var enableInstallments = true
		private var tippingConfiguration: InternalTippingConfiguration? = null
		private var hasAlternatives: Boolean = false

		/**
		 * Sets the amount for the transaction
		 * @param amount The amount to charge the customer
		 * @return IntentBuilder
		 */
		fun amount(amount: Long): IntentBuilder {
			this.amount = amount
			return this
		}

		/**
		 * Sets the transaction reference
		 * @param reference The transaction reference
		 * @return IntentBuilder
		 */
		fun reference(reference: TransactionReference) = apply {
			this.reference = reference
		}

		/**
		 * Enables or disables installments payment method
		 * @param enable Enable or disable installments payment
		 * @return IntentBuilder
		 */
		fun enableInstalments(enable: Boolean) = apply {
			this.enableInstallments = enable
		}

		/**
		 * Sets whether the application has payment alternatives
		 * @param hasAlternatives Whether the application has payment alternatives
		 * @return IntentBuilder
		 */
		fun hasAlternatives(hasAlternatives: Boolean): IntentBuilder {
			this.hasAlternatives = hasAlternatives
			return this
		}

		/**
		 * Sets up a specific configuration for adding tipping step during the payment flow.
		 * @param config The configuration to be used.
		 * @return IntentBuilder
		 */
		fun setTippingConfiguration(config: InternalTippingConfiguration): IntentBuilder {
			tippingConfiguration = config
			return this
		}

		/**
		 * Builds intent
		 * @return The built intent
		 */
		fun build(): Intent {
			if (amount < 0) {
				throw IllegalArgumentException("Invalid amount $amount")
			}

			// A missing reference throws before the charge intent is created.
			val transactionReference = reference ?: throw IllegalArgumentException("Transaction reference must be specified")
			// Installments default to true and alternatives to false unless the setters change
			// them.
			return ActionUtils.charge(
				CardReaderAction.Payment(
					transactionReference,
					amount,
					tippingConfiguration,
					enableInstallments,
					hasAlternatives,
				),
				context,
			)
		}

		@Deprecated(
			level = DeprecationLevel.WARNING,
			replaceWith = ReplaceWith(""),
			message = "Being authenticated is a requirement, so it will always be requested when starting a payment. This flag is ignored.",
		)
		/**
		 * The argument is ignored; the call only returns the same builder.
		 */
		@Suppress("UNUSED_PARAMETER")
		fun enableLogin(enable: Boolean): IntentBuilder {
			return this
		}
	}
}
