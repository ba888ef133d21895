/*
 * Pairs an analytics subdomain with a page name for transaction events; both are set once in the
 * constructor and exposed read-only.
 */
package com.torlatro.sdk.feature.qrc.analytics;

public final class TransactionAnalyticsConfiguration {
    public final String subdomain;

    public final String page;

    public TransactionAnalyticsConfiguration(String subdomain, String page) {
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
