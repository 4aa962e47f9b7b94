/*
 * Builds AuthViewModel for Dagger from five providers covering authentication, security, privacy
 * consent, push setup and crash reporting. The constructor and create only store the providers,
 * and nothing is resolved until get. get pulls one value from each provider and passes all five to
 * newInstance, the static path that calls the AuthViewModel constructor directly.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.local.PrivacyConsentManager;
import com.example.ppim.data.repository.AuthRepository;
import com.example.ppim.data.repository.SecurityRepository;
import com.example.ppim.push.JPushInitializer;
import com.example.ppim.util.crash.BuglyInitializer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SecurityRepository> securityRepositoryProvider;

  private final Provider<PrivacyConsentManager> privacyConsentManagerProvider;

  private final Provider<JPushInitializer> jPushInitializerProvider;

  private final Provider<BuglyInitializer> buglyInitializerProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<SecurityRepository> securityRepositoryProvider,
      Provider<PrivacyConsentManager> privacyConsentManagerProvider,
      Provider<JPushInitializer> jPushInitializerProvider,
      Provider<BuglyInitializer> buglyInitializerProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.securityRepositoryProvider = securityRepositoryProvider;
    this.privacyConsentManagerProvider = privacyConsentManagerProvider;
    this.jPushInitializerProvider = jPushInitializerProvider;
    this.buglyInitializerProvider = buglyInitializerProvider;
  }

  @Override
  public AuthViewModel get() {
    // Providers are queried left to right on every call, and none of the values is cached here, so
    // two calls yield two separate view models; if one provider throws, no view model is built.
    return newInstance(authRepositoryProvider.get(), securityRepositoryProvider.get(), privacyConsentManagerProvider.get(), jPushInitializerProvider.get(), buglyInitializerProvider.get());
  }

  /**
   * Equivalent to calling the public constructor with the same five providers; it resolves none of
   * them.
   */
  public static AuthViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<SecurityRepository> securityRepositoryProvider,
      Provider<PrivacyConsentManager> privacyConsentManagerProvider,
      Provider<JPushInitializer> jPushInitializerProvider,
      Provider<BuglyInitializer> buglyInitializerProvider) {
    return new AuthViewModel_Factory(authRepositoryProvider, securityRepositoryProvider, privacyConsentManagerProvider, jPushInitializerProvider, buglyInitializerProvider);
  }

  public static AuthViewModel newInstance(AuthRepository authRepository,
      SecurityRepository securityRepository, PrivacyConsentManager privacyConsentManager,
      JPushInitializer jPushInitializer, BuglyInitializer buglyInitializer) {
    // The parameter order of newInstance mirrors the AuthViewModel constructor, so a change to
    // that constructor must be made here and in get as well.
    return new AuthViewModel(authRepository, securityRepository, privacyConsentManager, jPushInitializer, buglyInitializer);
  }
}
