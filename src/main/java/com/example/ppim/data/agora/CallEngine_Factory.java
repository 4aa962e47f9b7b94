/*
 * Builds CallEngine from an Android Context supplied by a provider. get() reads the provider on
 * each call and passes the Context to newInstance(), the one place in this file that calls the
 * engine's constructor.
 */
package com.example.ppim.data.agora;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallEngine_Factory implements Factory<CallEngine> {
  private final Provider<Context> appContextProvider;

  public CallEngine_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public CallEngine get() {
    return newInstance(appContextProvider.get());
  }

  public static CallEngine_Factory create(Provider<Context> appContextProvider) {
    return new CallEngine_Factory(appContextProvider);
  }

  public static CallEngine newInstance(Context appContext) {
    return new CallEngine(appContext);
  }
}
