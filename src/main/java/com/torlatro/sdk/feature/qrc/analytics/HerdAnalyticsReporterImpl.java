package com.torlatro.sdk.feature.qrc.analytics;

import com.torlatro.sdk.analytics.Analytics;
import com.torlatro.sdk.analytics.Herd;
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason;
import com.torlatro.sdk.meta.PlatformClock;

public final class HerdAnalyticsReporterImpl implements HerdAnalyticsReporter {
    public final Analytics analytics;

    public final PlatformClock clock;

    /**
     * Wall time of the latest reportPaymentStat. While it is null, all result reports are silently
     * dropped.
     */
    public Long started;

    public final Herd.Type.PayPalQrc type;

    public HerdAnalyticsReporterImpl(String id, Analytics analytics, PlatformClock clock) {
        this.analytics = analytics;
        this.clock = clock;
        this.type = new Herd.Type.PayPalQrc(id);
    }

    /**
     * started is never cleared, so repeated results after one start all measure from that same
     * start time.
     */
    public void reportPaymentCompleted() {
        Analytics it = analytics;
        Herd.Type.PayPalQrc type1 = type;
        Long l = started;
        if (l != null) {
            long startInstant = l;
            long endInstant = clock.getCurrentWallTime();
            Herd.Result.Success result = Herd.Result.Success.INSTANCE;
            it.dispatch(new Herd.Event(type1, startInstant, endInstant, result));
        }
    }

    public void reportPaymentFailed(QrcTransactionFailureReason failureReason) {
        Analytics it = analytics;
        Herd.Type.PayPalQrc type1 = type;
        Long l = started;
        if (l != null) {
            long startInstant = l;
            long endInstant = clock.getCurrentWallTime();
            String description = HerdAnalyticsReporterKt.toDescription(failureReason);
            Herd.Result result = new Herd.Result.Failure(description);
            it.dispatch(new Herd.Event(type1, startInstant, endInstant, result));
        }
    }

    public void reportPaymentStat() {
        // Calling again restarts the timer for all later results.
        started = clock.getCurrentWallTime();
    }

    public void reportWebSocketFailed(String error) {
        Analytics it = analytics;
        Herd.Type.PayPalQrc type1 = type;
        Long l = started;
        if (l != null) {
            long startInstant = l;
            long endInstant = clock.getCurrentWallTime();
            // For example, error "timeout" becomes "websocketError<timeout>".
            String message = "websocketError<" + error + ">";
            Herd.Result result = new Herd.Result.Failure(message);
            it.dispatch(new Herd.Event(type1, startInstant, endInstant, result));
        }
    }
}
