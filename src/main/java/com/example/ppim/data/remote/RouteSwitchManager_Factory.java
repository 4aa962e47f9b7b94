/*
 * Builds RouteSwitchManager instances for Dagger from a Context provider. The same manager type is
 * what RouteFailureInterceptor_Factory requires.
 */
package com.example.ppim.data.remote;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RouteSwitchManager_Factory implements Factory<RouteSwitchManager> {
  private final Provider<Context> contextProvider;

  public RouteSwitchManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RouteSwitchManager get() {
    // Each call creates a new manager; sharing one across interceptors relies on scoping outside
    // this factory.
    return newInstance(contextProvider.get());
  }

  public static RouteSwitchManager_Factory create(Provider<Context> contextProvider) {
    return new RouteSwitchManager_Factory(contextProvider);
  }

  public static RouteSwitchManager newInstance(Context context) {
    return new RouteSwitchManager(context);
  }
}
