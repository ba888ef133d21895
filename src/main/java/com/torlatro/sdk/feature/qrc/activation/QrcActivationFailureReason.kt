/*
 * Lists the reasons QRC activation can fail as singleton subclasses. Each subclass passes its own
 * name so that toString prints a readable label.
 */
package com.torlatro.sdk.feature.qrc.activation

sealed class QrcActivationFailureReason private constructor(private val name: String) {
  object TechnicalError : QrcActivationFailureReason("TechnicalError")

  object NotAuthenticated : QrcActivationFailureReason("NotAuthenticated")

  object FeatureNotEnabled : QrcActivationFailureReason("FeatureNotEnabled")

  object LocationFetchFailed : QrcActivationFailureReason("LocationFetchFailed")

  object NetworkError : QrcActivationFailureReason("NetworkError")

  object BackendError : QrcActivationFailureReason("BackendError")

  /**
   * Returns the label given to the constructor, for example "NetworkError", instead of the default
   * object string.
   */
  override fun toString(): String {
    return name
  }
}
