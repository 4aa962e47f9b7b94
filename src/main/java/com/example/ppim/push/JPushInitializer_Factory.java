/*
 * Builds JPushInitializer instances for Dagger from two providers, one for the Context and one for
 * PrivacyConsentManager. Each get call asks both providers for a value, in that order, and passes
 * them to the constructor through newInstance.
 */
package com.example.ppim.push;

import android.content.Context;

import com.example.ppim.data.local.PrivacyConsentManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JPushInitializer_Factory implements Factory<JPushInitializer> {
  private final Provider<Context> contextProvider;

  private final Provider<PrivacyConsentManager> consentManagerProvider;

  public JPushInitializer_Factory(Provider<Context> contextProvider,
      Provider<PrivacyConsentManager> consentManagerProvider) {
    this.contextProvider = contextProvider;
    this.consentManagerProvider = consentManagerProvider;
  }

  @Override
  public JPushInitializer get() {
    // Providers are read on every call and nothing is cached here, so any scoping comes from the
    // providers themselves.
    return newInstance(contextProvider.get(), consentManagerProvider.get());
  }

  public static JPushInitializer_Factory create(Provider<Context> contextProvider,
      Provider<PrivacyConsentManager> consentManagerProvider) {
    return new JPushInitializer_Factory(contextProvider, consentManagerProvider);
  }

  public static JPushInitializer newInstance(Context context,
      PrivacyConsentManager consentManager) {
    return new JPushInitializer(context, consentManager);
  }
}
