/*
 * Drives the activation screen by turning the module's activation-state flows into one LiveData
 * view state, and reports analytics on chosen transitions. onStart runs once from Initial: it
 * moves to Starting and collects checkActivation. onActivateClick collects activate(), and
 * onSwitchChanged passes toggleEnabled's result in directly; all of these go through changeState.
 * changeState compares the previous view state with the new one to pick which events to report,
 * and it starts or cancels a timed subtitle job around Activating. Link clicks become ACTION_VIEW
 * intents built from infoProvider's URL map.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule
import com.torlatro.sdk.feature.qrc.analytics.ActivationAnalyticsReporter
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal abstract class QrcActivationViewModelBase(
    private val id: UUID,
    private val activationReporter: ActivationAnalyticsReporter,
    private val infoProvider: QrcInfoProvider,
    private val module: QrcActivationModule,
) : ViewModel(), QrcActivationViewModel {

    /**
     * Every flow this class collects is launched in this scope.
     */
    private val monitoredViewModelScope = viewModelScope.asMonitored

    private val activationState = MutableLiveData<QrcActivationViewState>(QrcActivationViewState.Initial)

    override val viewState: LiveData<QrcActivationViewState>
        get() = activationState

    /**
     * Set when the view state enters Activating; cancelled and cleared when it leaves Activating.
     */
    private var delaySubtitleJob: Job? = null

    // Subtitle step shown while activating: 0 at once, 1 after 20 s, 2 after 10 s more
    private val activationSteps: Flow<Int> = flow {
        emit(0)
        delay(TimeUnit.SECONDS.toMillis(20))
        emit(1)
        delay(TimeUnit.SECONDS.toMillis(10))
        emit(2)
    }

    /**
     * Turns true at the first Activating state and is never reset. Failures that arrive before any
     * activation attempt, such as from checkActivation, therefore show NotActivated with no error.
     */
    private var showError = false

    private fun changeState(state: QrcActivationModule.ActivationState) {
        val currentState = activationState.value

        val value = when (state) {
            is QrcActivationModule.ActivationState.Unknown,
            is QrcActivationModule.ActivationState.FeatureNotEnabled,
            -> {
                QrcActivationViewState.Invalid
            }

            is QrcActivationModule.ActivationState.NotActivated -> {
                QrcActivationViewState.NotActivated(null)
            }

            is QrcActivationModule.ActivationState.Activating -> {
                showError = true
                // Keeps the current subtitle step, so repeated Activating emissions do not reset
                // the subtitle to step 0.
                if (currentState is QrcActivationViewState.Activating) {
                    QrcActivationViewState.Activating(currentState.subtitleStep)
                } else QrcActivationViewState.Activating()
            }

            is QrcActivationModule.ActivationState.ActivationFailed -> {
                QrcActivationViewState.NotActivated(state.reason.takeIf { showError })
            }

            is QrcActivationModule.ActivationState.Activated -> {
                QrcActivationViewState.Activated(state.enabled)
            }
        }

        // The missing flag is reported only when it is the first result after start, not when the
        // state later turns invalid.
        if ((currentState is QrcActivationViewState.Initial || currentState is QrcActivationViewState.Starting) && state is QrcActivationModule.ActivationState.FeatureNotEnabled) {
            activationReporter.reportFeatureFlagMissing()
        }

        val wasActivating = currentState is QrcActivationViewState.Activating
        val isActivating = value is QrcActivationViewState.Activating

        // Entering Activating starts the step timer, and each step posts Activating(step). For
        // example, the subtitle reaches step 1 after 20 s and step 2 after 30 s in total.
        if (!wasActivating && isActivating) {
            delaySubtitleJob?.cancel()
            delaySubtitleJob = activationSteps
                .onEach { activationState.postValue(QrcActivationViewState.Activating(it)) }
                .launchIn(monitoredViewModelScope)
        }

        // Cancelling here stops a late timer step from posting Activating over the new state.
        if (wasActivating && !isActivating) {
            delaySubtitleJob?.cancel()
            delaySubtitleJob = null
        }

        if (wasActivating && state is QrcActivationModule.ActivationState.ActivationFailed) {
            activationReporter.reportActivationError(state.reason)
        }

        if (wasActivating && value is QrcActivationViewState.Activated) {
            activationReporter.reportActivationCompleted()
        }

        // A toggle is reported only when the enabled flag really differs between two Activated
        // states.
        if (currentState is QrcActivationViewState.Activated && value is QrcActivationViewState.Activated && currentState.enabled != value.enabled) {
            activationReporter.reportToggled(value.enabled)
        }

        activationState.postValue(value)
    }

    /**
     * Returns null when the type has no entry or its URL is null.
     */
    private fun performLinkClick(type: QrcLinkType): Intent? {
        return infoProvider.links[type]?.let {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(it)
            }
        }
    }

    override fun onActivateClick() {
        activationReporter.reportClickedActivate()
        module.activate()
            .onEach(::changeState)
            .launchIn(monitoredViewModelScope)
    }

    override fun onBottomSheetExpanded() = activationReporter.reportReportBottomSheetExpanded()

    override fun onLinkClick(type: QrcLinkType): Intent? {
        val link = performLinkClick(type)
        // Analytics are reported only when an intent was produced.
        if (link != null) {
            when (type) {
                QrcLinkType.READ_MORE -> activationReporter.reportClickedReadMore()
                QrcLinkType.GENERAL_TERMS -> activationReporter.reportClickedGeneralTerms()
                QrcLinkType.PAYMENT_TERMS -> activationReporter.reportClickedPaymentsTerms()
                QrcLinkType.PRIVACY_TERMS -> activationReporter.reportClickedPrivacyTerms()
                else -> Unit
            }
        }
        return link
    }

    override fun onPageChanged(position: Int, isLastPage: Boolean) {
        // Position 1 is reached on the first swipe away from the opening page.
        if (position == 1) activationReporter.reportStartPagerScroll()

        if (isLastPage) activationReporter.reportShowPagerLastPage()
    }

    override fun onStart() {
        // After the first call the state is no longer Initial, so later calls neither check
        // activation again nor report the screen open again.
        if (activationState.value !is QrcActivationViewState.Initial) return

        // Set synchronously so the guard above sees it at once, and so changeState recognises
        // Starting when it reports a missing feature flag.
        activationState.value = QrcActivationViewState.Starting

        activationReporter.reportScreenOpen()

        module.checkActivation()
            .onEach(::changeState)
            .launchIn(monitoredViewModelScope)
    }

    override fun onSwitchChanged(enabled: Boolean) {
        // Toggling is ignored unless the state is Activated; toggleEnabled returns its new state
        // directly rather than as a flow.
        if (activationState.value !is QrcActivationViewState.Activated) return

        changeState(module.toggleEnabled(enabled))
    }
}
