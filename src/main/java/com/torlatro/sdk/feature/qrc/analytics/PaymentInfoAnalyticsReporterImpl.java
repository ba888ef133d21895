/*
 * Sends one analytics event per click on the payment info screen's links. Each public method
 * passes a fixed action name to report, which attaches the payment session id from construction
 * and the SDK version from appInfo and dispatches the event. Nothing is deduplicated here, so
 * repeated clicks each produce an event.
 */
package com.torlatro.sdk.feature.qrc.analytics;

import com.torlatro.sdk.analytics.Analytics;
import com.torlatro.sdk.analytics.Gdp;
import com.torlatro.sdk.meta.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements [PaymentInfoAnalyticsReporter] and sends events to
 * [analytics].
 */
public final class PaymentInfoAnalyticsReporterImpl implements PaymentInfoAnalyticsReporter {
    public final PaymentInfoAnalyticsConfiguration configuration;

    public final String id;

    public final Analytics analytics;

    public final AppInfo appInfo;

    public PaymentInfoAnalyticsReporterImpl(String id, PaymentInfoAnalyticsConfiguration configuration, AppInfo appInfo, Analytics analytics) {
        this.id = id;
        this.configuration = configuration;
        this.appInfo = appInfo;
        this.analytics = analytics;
    }

    /**
     * Properties are paymentSessionId and sdkVersionV2; putOpt skips any null value, so that key
     * is left out rather than sent empty. Category is always "APM" with subdomain and page from
     * the configuration.
     */
    public final void report(String action) {
        try {
            JSONObject properties = new JSONObject();
            properties.putOpt("paymentSessionId", id);
            properties.putOpt("sdkVersionV2", appInfo.getSdkVersion());
            analytics.dispatch(new Gdp.Event("APM", configuration.getSubdomain(), configuration.getPage(), action, properties));
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw lets the compiler see this path ends while the
            // JSONException leaves unchecked.
            throw sneakyThrow(e);
        }
    }

    public void reportClickedGeneralTerms() {
        report("ClickedInfoScreenGeneralTerms");
    }

    public void reportClickedPrivacyTerms() {
        report("ClickedInfoScreenPrivacyPolicy");
    }

    public void reportClickedPaymentsTerms() {
        report("ClickedInfoScreenPaymentTerms");
    }

    public void reportClickedReadMore() {
        report("ClickedInfoScreenReadMore");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
