/*
 * Builds RouteFailureInterceptor instances for Dagger, passing in a RouteSwitchManager taken from
 * its provider. Whether several interceptors share one manager depends on how that provider is
 * scoped.
 */
package com.example.ppim.data.remote;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RouteFailureInterceptor_Factory implements Factory<RouteFailureInterceptor> {
  private final Provider<RouteSwitchManager> routeSwitchProvider;

  public RouteFailureInterceptor_Factory(Provider<RouteSwitchManager> routeSwitchProvider) {
    this.routeSwitchProvider = routeSwitchProvider;
  }

  @Override
  public RouteFailureInterceptor get() {
    // Resolves the manager at the moment get() is called, not at construction, so the factory can
    // be created before the manager exists.
    return newInstance(routeSwitchProvider.get());
  }

  public static RouteFailureInterceptor_Factory create(
      Provider<RouteSwitchManager> routeSwitchProvider) {
    return new RouteFailureInterceptor_Factory(routeSwitchProvider);
  }

  public static RouteFailureInterceptor newInstance(RouteSwitchManager routeSwitch) {
    return new RouteFailureInterceptor(routeSwitch);
  }
}
