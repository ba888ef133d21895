/*
 * Turns activation-screen interactions into analytics events, each tagged with the session id
 * given at construction and the SDK version from appInfo. Every public report method passes a
 * fixed action name, or one derived from a failure reason or toggle state, to report, which builds
 * the event and hands it to analytics. Screen views, closing, the details sheet, carousel
 * progress, completion and the missing-feature notice go through reportedSet, so each of these is
 * sent at most once per reporter instance. Clicks, toggles and errors skip that check and are sent
 * on every call.
 */
package com.torlatro.sdk.feature.qrc.analytics;

import com.torlatro.sdk.analytics.Analytics;
import com.torlatro.sdk.analytics.Gdp;
import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason;
import com.torlatro.sdk.meta.AppInfo;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements [ActivationAnalyticsReporter] and sends events to
 * [analytics].
 */
public final class ActivationAnalyticsReporterImpl implements ActivationAnalyticsReporter {
    public final ActivationAnalyticsConfiguration configuration;

    public final String id;

    public final Analytics analytics;

    public final AppInfo appInfo;

    /**
     * Action names already sent by the once-only methods; add returns false for a name already
     * present, and that is what suppresses the repeat. Each stored name equals the action it
     * guards.
     */
    public final Set<String> reportedSet;

    public ActivationAnalyticsReporterImpl(String id, ActivationAnalyticsConfiguration configuration, AppInfo appInfo, Analytics analytics) {
        this.id = id;
        this.configuration = configuration;
        this.appInfo = appInfo;
        this.analytics = analytics;
        this.reportedSet = new LinkedHashSet<>();
    }

    /**
     * Properties hold activationSessionId and sdkVersionV2, but putOpt leaves out any entry whose
     * value is null, so a null id or version just drops that key. The event category is always
     * "APM", and subdomain and page come from the configuration.
     */
    public final void report(String action) {
        try {
            JSONObject properties = new JSONObject();
            properties.putOpt("activationSessionId", id);
            properties.putOpt("sdkVersionV2", appInfo.getSdkVersion());
            analytics.dispatch(new Gdp.Event("APM", configuration.getSubdomain(), configuration.getPage(), action, properties));
        } catch (JSONException e) {
            // sneakyThrow never returns; writing it after throw lets the compiler treat this
            // branch as ending, and the JSONException leaves unchecked.
            throw sneakyThrow(e);
        }
    }

    public void reportActivationCompleted() {
        // The first call sends ViewedActivationCompleted; later calls on the same instance find
        // the name in reportedSet and send nothing.
        if (reportedSet.add("ViewedActivationCompleted")) {
            report("ViewedActivationCompleted");
        }
    }

    public void reportClickedGeneralTerms() {
        report("ClickedActivationGeneralTerms");
    }

    public void reportClickedActivate() {
        report("ClickedActivateButton");
    }

    public void reportClickedPrivacyTerms() {
        report("ClickedActivationPrivacyPolicy");
    }


    public void reportClickedPaymentsTerms() {
        report("ClickedActivationPaymentTerms");
    }

    public void reportClickedReadMore() {
        report("ClickedActivationReadMore");
    }

    public void reportFeatureFlagMissing() {
        if (reportedSet.add("ViewedFeatureNotEnabled")) {
            report("ViewedFeatureNotEnabled");
        }
    }

    public void reportActivationError(QrcActivationFailureReason reason) {
        // Not deduplicated, so every failure is sent, with its action name taken from
        // toErrorAction.
        report(ActivationAnalyticsReporterKt.toErrorAction(reason));
    }

    public void reportReportBottomSheetExpanded() {
        if (reportedSet.add("ViewedActivationDetails")) {
            report("ViewedActivationDetails");
        }
    }

    public void reportScreenClosed() {
        if (reportedSet.add("ClosedActivationScreen")) {
            report("ClosedActivationScreen");
        }
    }

    public void reportScreenOpen() {
        if (reportedSet.add("ViewedActivationScreen")) {
            report("ViewedActivationScreen");
        }
    }

    public void reportToggled(boolean enabled) {
        // Each call sends an event, e.g. true then false sends ToggledOn then ToggledOff.
        report((enabled ? "ToggledOn" : "ToggledOff"));
    }

    public void reportShowPagerLastPage() {
        if (reportedSet.add("ViewedActivationCarouselLastPage")) {
            report("ViewedActivationCarouselLastPage");
        }
    }

    public void reportStartPagerScroll() {
        if (reportedSet.add("StartedActivationCarouselScrolling")) {
            report("StartedActivationCarouselScrolling");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
