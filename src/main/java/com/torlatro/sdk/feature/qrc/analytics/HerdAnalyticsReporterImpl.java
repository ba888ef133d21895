/*
 * Times a QR-code payment and sends one timing event per outcome to analytics. reportPaymentStat
 * stores the current wall time in started; completion, failure and websocket-failure reports then
 * dispatch an event covering started to now, marked as success or as a failure with a description.
 * When reportPaymentStat has not run, started is null and the outcome methods send nothing.
 * started is never cleared, so a second outcome report reuses the same start, e.g. start 1000 with
 * outcomes at 1750 and 2100 gives spans 1000–1750 and 1000–2100.
 */
package com.torlatro.sdk.feature.qrc.analytics;

import com.torlatro.sdk.analytics.Analytics;
import com.torlatro.sdk.analytics.Herd;
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason;
import com.torlatro.sdk.meta.PlatformClock;

public final class HerdAnalyticsReporterImpl implements HerdAnalyticsReporter {
    public final Analytics analytics;

    public final PlatformClock clock;

    /**
     * Null until reportPaymentStat runs; it gates whether any outcome event is sent.
     */
    public Long started;

    /**
     * Built once from the constructor id and shared by every event this instance sends.
     */
    public final Herd.Type.PayPalQrc type;

    public HerdAnalyticsReporterImpl(String id, Analytics analytics, PlatformClock clock) {
        this.analytics = analytics;
        this.clock = clock;
        this.type = new Herd.Type.PayPalQrc(id);
    }

    public void reportPaymentCompleted() {
        Long startedAt = started;
        if (startedAt != null) {
            long startInstant = startedAt;
            long endInstant = clock.getCurrentWallTime();
            Herd.Result.Success result = Herd.Result.Success.INSTANCE;
            analytics.dispatch(new Herd.Event(type, startInstant, endInstant, result));
        }
    }

    public void reportPaymentFailed(QrcTransactionFailureReason failureReason) {
        Long startedAt = started;
        if (startedAt != null) {
            long startInstant = startedAt;
            long endInstant = clock.getCurrentWallTime();
            // The failure text comes from toDescription, so events for the same reason carry the
            // same description.
            String description = HerdAnalyticsReporterKt.toDescription(failureReason);
            Herd.Result result = new Herd.Result.Failure(description);
            analytics.dispatch(new Herd.Event(type, startInstant, endInstant, result));
        }
    }

    public void reportPaymentStat() {
        started = clock.getCurrentWallTime();
    }

    public void reportWebSocketFailed(String error) {
        Long startedAt = started;
        if (startedAt != null) {
            long startInstant = startedAt;
            long endInstant = clock.getCurrentWallTime();
            // Wraps the raw error, e.g. "timeout" becomes "websocketError<timeout>".
            String message = "websocketError<" + error + ">";
            Herd.Result result = new Herd.Result.Failure(message);
            analytics.dispatch(new Herd.Event(type, startInstant, endInstant, result));
        }
    }
}
