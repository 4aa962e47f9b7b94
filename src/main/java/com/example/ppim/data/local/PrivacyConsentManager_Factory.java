/*
 * Builds PrivacyConsentManager from a Context provider. Each get() reads the provider once and
 * constructs a new manager, while newInstance() lets a caller supply the Context directly.
 */
package com.example.ppim.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrivacyConsentManager_Factory implements Factory<PrivacyConsentManager> {
  private final Provider<Context> contextProvider;

  public PrivacyConsentManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrivacyConsentManager get() {
    return newInstance(contextProvider.get());
  }

  public static PrivacyConsentManager_Factory create(Provider<Context> contextProvider) {
    return new PrivacyConsentManager_Factory(contextProvider);
  }

  public static PrivacyConsentManager newInstance(Context context) {
    return new PrivacyConsentManager(context);
  }
}
