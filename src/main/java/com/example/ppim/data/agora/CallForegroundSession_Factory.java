/*
 * Builds CallForegroundSession from a Context and a deferred handle to AccountManager. get() takes
 * the Context immediately but wraps the account provider, so AccountManager is requested only when
 * the session first calls get() on that handle.
 */
package com.example.ppim.data.agora;

import android.content.Context;

import com.example.ppim.data.local.AccountManager;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallForegroundSession_Factory implements Factory<CallForegroundSession> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountManager> accountsProvider;

  public CallForegroundSession_Factory(Provider<Context> contextProvider,
      Provider<AccountManager> accountsProvider) {
    this.contextProvider = contextProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public CallForegroundSession get() {
    // DoubleCheck.lazy keeps the first value it obtains, so repeated Lazy.get() calls within one
    // session return the same AccountManager; each new session gets its own handle.
    return newInstance(contextProvider.get(), DoubleCheck.lazy(accountsProvider));
  }

  public static CallForegroundSession_Factory create(Provider<Context> contextProvider,
      Provider<AccountManager> accountsProvider) {
    return new CallForegroundSession_Factory(contextProvider, accountsProvider);
  }

  public static CallForegroundSession newInstance(Context context,
      Lazy<AccountManager> accounts) {
    return new CallForegroundSession(context, accounts);
  }
}
