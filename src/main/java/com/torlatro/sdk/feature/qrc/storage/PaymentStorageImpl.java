/*
 * Stores a per-user boolean flag in SharedPreferences under a key built from the current user ID.
 * Without a user ID the getter returns false and the setter writes nothing. When nothing is stored
 * yet, the default is true only for US users. The preference-change callback is empty.
 */
package com.torlatro.sdk.feature.qrc.storage;

import android.content.SharedPreferences;

import com.torlatro.android.entities.CountryId;
import com.torlatro.sdk.core.user.UserModule;

public final class PaymentStorageImpl
  implements SharedPreferences.OnSharedPreferenceChangeListener, PaymentStorage {

  public final SharedPreferences sharedPreferences;
  public final UserModule userModule;

  public PaymentStorageImpl(UserModule userModule, SharedPreferences sharedPreferences) {
    this.userModule = userModule;
    this.sharedPreferences = sharedPreferences;
  }

  @Override
  public boolean getShouldOpenInfoOnBoarding() {
    final String key = generateKey();
    if (key != null) {
      final CountryId countryId = userModule.getCountryId();
      // The country only sets the default for an unset key, so a stored false for a US user still
      // returns false.
      return sharedPreferences.getBoolean(key, countryId == CountryId.US);
    }

    return false;
  }

  @Override
  public void setShouldOpenInfoOnBoarding(boolean value) {
    final String key = generateKey();
    if (key != null) {
      sharedPreferences.edit().putBoolean(key, value).apply();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Do nothing
  }

  /**
   * For user ID "42" this gives "KEY_SHOW_PAYMENT_INFO-42", so each user has a separate flag; a
   * null ID gives null.
   */
  public final String generateKey() {
    final String userID = userModule.getUserID();
    return userID == null ? null : "KEY_SHOW_PAYMENT_INFO-" + userID;
  }
}
