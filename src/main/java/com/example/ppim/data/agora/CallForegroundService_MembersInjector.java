/*
 * Fills the callEngine and foregroundSession fields of an already constructed
 * CallForegroundService, because Android creates service instances itself rather than through a
 * constructor call here. injectMembers() resolves both providers and delegates to the two static
 * setters, which can also be used on their own.
 */
package com.example.ppim.data.agora;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CallForegroundService_MembersInjector implements MembersInjector<CallForegroundService> {
  private final Provider<CallEngine> callEngineProvider;

  private final Provider<CallForegroundSession> foregroundSessionProvider;

  public CallForegroundService_MembersInjector(Provider<CallEngine> callEngineProvider,
      Provider<CallForegroundSession> foregroundSessionProvider) {
    this.callEngineProvider = callEngineProvider;
    this.foregroundSessionProvider = foregroundSessionProvider;
  }

  public static MembersInjector<CallForegroundService> create(
      Provider<CallEngine> callEngineProvider,
      Provider<CallForegroundSession> foregroundSessionProvider) {
    return new CallForegroundService_MembersInjector(callEngineProvider, foregroundSessionProvider);
  }

  @Override
  public void injectMembers(CallForegroundService instance) {
    // The order is fixed: the engine field is set before the session field, and each provider is
    // read once per injection.
    injectCallEngine(instance, callEngineProvider.get());
    injectForegroundSession(instance, foregroundSessionProvider.get());
  }

  public static void injectCallEngine(CallForegroundService instance, CallEngine callEngine) {
    // Direct assignment requires the field to be visible from this package, so it cannot be
    // private.
    instance.callEngine = callEngine;
  }

  public static void injectForegroundSession(CallForegroundService instance,
      CallForegroundSession foregroundSession) {
    instance.foregroundSession = foregroundSession;
  }
}
