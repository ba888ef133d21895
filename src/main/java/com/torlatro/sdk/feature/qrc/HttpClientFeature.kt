/*
 * Exposes an OkHttpClient to QRC code that makes HTTP calls.
 */
package com.torlatro.sdk.feature.qrc

import okhttp3.OkHttpClient

interface HttpClientFeature {
  val httpClient: OkHttpClient
}
