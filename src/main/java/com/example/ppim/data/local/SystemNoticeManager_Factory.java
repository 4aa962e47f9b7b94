/*
 * Builds SystemNoticeManager from a Context and an AccountManager. Unlike
 * CallForegroundSession_Factory, it requests the AccountManager eagerly, so the account provider
 * is called on every get() before the SystemNoticeManager constructor runs. newInstance() accepts
 * both values directly for callers that already hold them.
 */
package com.example.ppim.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SystemNoticeManager_Factory implements Factory<SystemNoticeManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountManager> accountsProvider;

  public SystemNoticeManager_Factory(Provider<Context> contextProvider,
      Provider<AccountManager> accountsProvider) {
    this.contextProvider = contextProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public SystemNoticeManager get() {
    return newInstance(contextProvider.get(), accountsProvider.get());
  }

  public static SystemNoticeManager_Factory create(Provider<Context> contextProvider,
      Provider<AccountManager> accountsProvider) {
    return new SystemNoticeManager_Factory(contextProvider, accountsProvider);
  }

  public static SystemNoticeManager newInstance(Context context, AccountManager accounts) {
    return new SystemNoticeManager(context, accounts);
  }
}
