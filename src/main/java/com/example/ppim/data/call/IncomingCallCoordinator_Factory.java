/*
 * Assembles IncomingCallCoordinator from seven collaborators: account manager, call repository,
 * incoming-call notification, foreground call session, termination bus, lifecycle observer and a
 * coroutine scope. The factory only stores providers, so dependencies are resolved when get()
 * runs, not when the factory is created, and each get() yields a new coordinator. newInstance()
 * takes the same seven values in the same order, so anyone building a coordinator by hand must
 * keep that argument order.
 */
package com.example.ppim.data.call;

import com.example.ppim.data.agora.CallForegroundSession;
import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.repository.CallRepository;
import com.example.ppim.util.AppLifecycleObserver;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class IncomingCallCoordinator_Factory implements Factory<IncomingCallCoordinator> {
  private final Provider<AccountManager> accountProvider;

  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<IncomingCallNotification> notificationProvider;

  private final Provider<CallForegroundSession> foregroundSessionProvider;

  private final Provider<CallTerminationBus> terminationBusProvider;

  private final Provider<AppLifecycleObserver> appLifecycleObserverProvider;

  /**
   * The coordinator receives whatever CoroutineScope this provider yields at get() time; the
   * factory does not create or wrap the scope.
   */
  private final Provider<CoroutineScope> applicationScopeProvider;

  public IncomingCallCoordinator_Factory(Provider<AccountManager> accountProvider,
      Provider<CallRepository> callRepositoryProvider,
      Provider<IncomingCallNotification> notificationProvider,
      Provider<CallForegroundSession> foregroundSessionProvider,
      Provider<CallTerminationBus> terminationBusProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    this.accountProvider = accountProvider;
    this.callRepositoryProvider = callRepositoryProvider;
    this.notificationProvider = notificationProvider;
    this.foregroundSessionProvider = foregroundSessionProvider;
    this.terminationBusProvider = terminationBusProvider;
    this.appLifecycleObserverProvider = appLifecycleObserverProvider;
    this.applicationScopeProvider = applicationScopeProvider;
  }

  @Override
  public IncomingCallCoordinator get() {
    // All seven providers are called in order before construction. If any provider throws, no
    // coordinator is created and the providers after it are not called.
    return newInstance(accountProvider.get(), callRepositoryProvider.get(), notificationProvider.get(), foregroundSessionProvider.get(), terminationBusProvider.get(), appLifecycleObserverProvider.get(), applicationScopeProvider.get());
  }

  public static IncomingCallCoordinator_Factory create(Provider<AccountManager> accountProvider,
      Provider<CallRepository> callRepositoryProvider,
      Provider<IncomingCallNotification> notificationProvider,
      Provider<CallForegroundSession> foregroundSessionProvider,
      Provider<CallTerminationBus> terminationBusProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    return new IncomingCallCoordinator_Factory(accountProvider, callRepositoryProvider, notificationProvider, foregroundSessionProvider, terminationBusProvider, appLifecycleObserverProvider, applicationScopeProvider);
  }

  /**
   * This static entry point needs no providers, for example when every collaborator already
   * exists.
   */
  public static IncomingCallCoordinator newInstance(AccountManager account,
      CallRepository callRepository, IncomingCallNotification notification,
      CallForegroundSession foregroundSession, CallTerminationBus terminationBus,
      AppLifecycleObserver appLifecycleObserver, CoroutineScope applicationScope) {
    return new IncomingCallCoordinator(account, callRepository, notification, foregroundSession, terminationBus, appLifecycleObserver, applicationScope);
  }
}
