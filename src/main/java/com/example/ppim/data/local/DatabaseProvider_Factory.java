/*
 * Builds DatabaseProvider from a Context and an AccountManager, both resolved eagerly in get().
 * The AccountManager provider is read for every DatabaseProvider built, so whatever that provider
 * does, such as creating or reusing an AccountManager with its cipher and helper, happens before
 * the DatabaseProvider constructor runs.
 */
package com.example.ppim.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DatabaseProvider_Factory implements Factory<DatabaseProvider> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public DatabaseProvider_Factory(Provider<Context> contextProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.contextProvider = contextProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public DatabaseProvider get() {
    return newInstance(contextProvider.get(), accountManagerProvider.get());
  }

  public static DatabaseProvider_Factory create(Provider<Context> contextProvider,
      Provider<AccountManager> accountManagerProvider) {
    return new DatabaseProvider_Factory(contextProvider, accountManagerProvider);
  }

  public static DatabaseProvider newInstance(Context context, AccountManager accountManager) {
    return new DatabaseProvider(context, accountManager);
  }
}
