/*
 * Dagger factory for AuthInterceptor. It keeps Providers for AccountManager and the application
 * Context, resolves both on each get and passes them to provideAuthInterceptor on NetworkModule.
 * The result is checked to be non-null, and a NullPointerException is thrown otherwise.
 */
package com.example.ppim.di;

import android.content.Context;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.remote.AuthInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class NetworkModule_ProvideAuthInterceptorFactory implements Factory<AuthInterceptor> {
  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideAuthInterceptorFactory(Provider<AccountManager> accountManagerProvider, Provider<Context> contextProvider) {
    this.accountManagerProvider = accountManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthInterceptor get() {
    // Each call builds a fresh AuthInterceptor. A single shared instance comes only from the
    // @Singleton scope on the module method.
    return provideAuthInterceptor(accountManagerProvider.get(), contextProvider.get());
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(Provider<AccountManager> accountManagerProvider, Provider<Context> contextProvider) {
    // Unlike the factories without dependencies, this one holds providers, so every create returns
    // a new factory.
    return new NetworkModule_ProvideAuthInterceptorFactory(accountManagerProvider, contextProvider);
  }

  public static AuthInterceptor provideAuthInterceptor(AccountManager accountManager, Context context) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthInterceptor(accountManager, context));
  }
}
