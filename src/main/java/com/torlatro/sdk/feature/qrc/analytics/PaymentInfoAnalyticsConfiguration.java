/*
 * Holds the analytics subdomain and page that a payment-info reporter copies into every event it
 * sends; both values are fixed once constructed.
 */
package com.torlatro.sdk.feature.qrc.analytics;

public final class PaymentInfoAnalyticsConfiguration {
    public final String subdomain;

    public final String page;

    public PaymentInfoAnalyticsConfiguration(String subdomain, String page) {
        this.subdomain = subdomain;
        this.page = page;
    }

    public final String getPage() {
        return this.page;
    }

    public final String getSubdomain() {
        return this.subdomain;
    }
}
