/*
 * Plain stand-in of the error-reporting service client that the card terminal SDK reports to (its
 * hosted service cannot be reached here): init() keeps one instance, and error() writes the report
 * to the Android log instead of sending it.
 */
package com.rollbar.android;

import android.content.Context;
import android.util.Log;

public class Rollbar {
    private static Rollbar instance;

    public static synchronized Rollbar init(Context context) {
        if (instance == null) instance = new Rollbar();
        return instance;
    }

    public static synchronized Rollbar instance() {
        if (instance == null) instance = new Rollbar();
        return instance;
    }

    public void error(Throwable error, String description) {
        Log.e("Rollbar", description, error);
    }
}
