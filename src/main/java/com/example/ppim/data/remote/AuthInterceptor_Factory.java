/*
 * Builds AuthInterceptor instances for Dagger from an AccountManager provider and a Context
 * provider. Each get() call pulls a value from both providers and passes them to newInstance, so
 * whether instances are shared depends on how those providers are scoped.
 */
package com.example.ppim.data.remote;

import android.content.Context;

import com.example.ppim.data.local.AccountManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthInterceptor_Factory implements Factory<AuthInterceptor> {
  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<Context> contextProvider;

  public AuthInterceptor_Factory(Provider<AccountManager> accountManagerProvider,
      Provider<Context> contextProvider) {
    this.accountManagerProvider = accountManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthInterceptor get() {
    // Creates a new interceptor on every call, since this factory caches nothing itself.
    return newInstance(accountManagerProvider.get(), contextProvider.get());
  }

  public static AuthInterceptor_Factory create(Provider<AccountManager> accountManagerProvider,
      Provider<Context> contextProvider) {
    return new AuthInterceptor_Factory(accountManagerProvider, contextProvider);
  }

  /**
   * Lets callers build the interceptor directly from values they already hold, without going
   * through providers.
   */
  public static AuthInterceptor newInstance(AccountManager accountManager, Context context) {
    return new AuthInterceptor(accountManager, context);
  }
}
