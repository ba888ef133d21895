/*
 * Reports refund-flow views, errors and cancellation to analytics. Each public method passes a
 * fixed action name to report, which builds properties from the refund session id given at
 * construction and the SDK version from appInfo, then dispatches the event. No method keeps state
 * between calls, so calling a view or error method twice sends two identical events. The error
 * views split into client, network, backend and seller-data cases, each with its own action name.
 */
package com.torlatro.sdk.feature.qrc.analytics;

import com.torlatro.sdk.analytics.Analytics;
import com.torlatro.sdk.analytics.Gdp;
import com.torlatro.sdk.meta.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements [RefundAnalyticsReporter] and sends events to [analytics].
 */
public final class RefundAnalyticsReporterImpl implements RefundAnalyticsReporter {
    public final RefundAnalyticsConfiguration configuration;

    public final String id;

    public final Analytics analytics;

    public final AppInfo appInfo;

    public RefundAnalyticsReporterImpl(String id, RefundAnalyticsConfiguration configuration, AppInfo appInfo, Analytics analytics) {
        this.id = id;
        this.configuration = configuration;
        this.appInfo = appInfo;
        this.analytics = analytics;
    }

    /**
     * Properties are refundSessionId and sdkVersionV2; putOpt omits an entry whose value is null.
     * Category is always "APM", with subdomain and page taken from the configuration.
     */
    public final void report(String action) {
        try {
            JSONObject properties = new JSONObject();
            properties.putOpt("refundSessionId", id);
            properties.putOpt("sdkVersionV2", appInfo.getSdkVersion());
            analytics.dispatch(new Gdp.Event("APM", configuration.getSubdomain(), configuration.getPage(), action, properties));
        } catch (JSONException e) {
            // sneakyThrow never returns; placing it after throw ends this path for the compiler
            // while the JSONException goes out unchecked.
            throw sneakyThrow(e);
        }
    }

    public void reportCancelledRefund() {
        report("CancelledRefund");
    }

    public void reportViewedClientError() {
        report("ViewedClientError");
    }

    public void reportViewedNetworkError() {
        report("ViewedNetworkError");
    }

    public void reportViewedBackendError() {
        report("ViewedBackendError");
    }

    public void reportViewedSellerDataError() {
        report("ViewedSellerDataError");
    }

    public void reportViewedRefund() {
        report("ViewedRefund");
    }

    public void reportViewedRefundInfo() {
        report("ViewedRefundInfo");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
