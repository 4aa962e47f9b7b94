/*
 * Builds a SettingsViewModel from four injected providers: security, auth, user and the
 * crash-reporting initializer. The providers are stored at construction and resolved only inside
 * get, which then delegates to newInstance. newInstance can also be called with instances already
 * in hand. The public constructor and create produce equivalent factories.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.repository.AuthRepository;
import com.example.ppim.data.repository.SecurityRepository;
import com.example.ppim.data.repository.UserRepository;
import com.example.ppim.util.crash.BuglyInitializer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SecurityRepository> securityRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<BuglyInitializer> buglyInitializerProvider;

  public SettingsViewModel_Factory(Provider<SecurityRepository> securityRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<BuglyInitializer> buglyInitializerProvider) {
    this.securityRepositoryProvider = securityRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.buglyInitializerProvider = buglyInitializerProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Arguments are evaluated left to right, so the providers are queried in field order:
    // security, auth, user, then the initializer. If an earlier provider throws, the later ones
    // are never called and no view model is built.
    return newInstance(securityRepositoryProvider.get(), authRepositoryProvider.get(), userRepositoryProvider.get(), buglyInitializerProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<SecurityRepository> securityRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<BuglyInitializer> buglyInitializerProvider) {
    return new SettingsViewModel_Factory(securityRepositoryProvider, authRepositoryProvider, userRepositoryProvider, buglyInitializerProvider);
  }

  /**
   * Parameters are forwarded positionally to the SettingsViewModel constructor, so their order
   * must match it.
   */
  public static SettingsViewModel newInstance(SecurityRepository securityRepository,
      AuthRepository authRepository, UserRepository userRepository,
      BuglyInitializer buglyInitializer) {
    return new SettingsViewModel(securityRepository, authRepository, userRepository, buglyInitializer);
  }
}
