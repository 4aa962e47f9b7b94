/*
 * Builds AccountManager from a Context, a SessionCipher and a NotificationHelper, each taken from
 * its provider when get() runs. Nothing is deferred, so building an AccountManager through get()
 * also resolves the cipher and notification helper immediately. CallForegroundSession_Factory, by
 * contrast, waits to ask for AccountManager until it is first needed.
 */
package com.example.ppim.data.local;

import android.content.Context;

import com.example.ppim.data.remote.encryption.SessionCipher;
import com.example.ppim.util.NotificationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountManager_Factory implements Factory<AccountManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionCipher> sessionCipherProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  public AccountManager_Factory(Provider<Context> contextProvider,
      Provider<SessionCipher> sessionCipherProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    this.contextProvider = contextProvider;
    this.sessionCipherProvider = sessionCipherProvider;
    this.notificationHelperProvider = notificationHelperProvider;
  }

  @Override
  public AccountManager get() {
    // The argument order matches newInstance(): context, cipher, then helper, with the providers
    // evaluated left to right.
    return newInstance(contextProvider.get(), sessionCipherProvider.get(), notificationHelperProvider.get());
  }

  public static AccountManager_Factory create(Provider<Context> contextProvider,
      Provider<SessionCipher> sessionCipherProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    return new AccountManager_Factory(contextProvider, sessionCipherProvider, notificationHelperProvider);
  }

  public static AccountManager newInstance(Context context, SessionCipher sessionCipher,
      NotificationHelper notificationHelper) {
    return new AccountManager(context, sessionCipher, notificationHelper);
  }
}
