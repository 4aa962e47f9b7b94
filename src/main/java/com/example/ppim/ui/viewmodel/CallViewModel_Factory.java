/*
 * Builds CallViewModel for Dagger from nine providers: WsManager, the call repository and engine,
 * the foreground call session, the application Context, the account manager, the termination bus,
 * the incoming call coordinator and a CoroutineScope. The factory holds only providers. get
 * resolves all nine on each call and hands them to newInstance, which calls the CallViewModel
 * constructor with the same argument order.
 */
package com.example.ppim.ui.viewmodel;

import android.content.Context;

import com.example.ppim.data.agora.CallEngine;
import com.example.ppim.data.agora.CallForegroundSession;
import com.example.ppim.data.call.CallTerminationBus;
import com.example.ppim.data.call.IncomingCallCoordinator;
import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.remote.ws.WsManager;
import com.example.ppim.data.repository.CallRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  /**
   * Each field holds a Provider rather than a value, so the dependency is looked up again every
   * time get runs.
   */
  private final Provider<WsManager> wsManagerProvider;

  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<CallEngine> callEngineProvider;

  private final Provider<CallForegroundSession> foregroundSessionProvider;

  /**
   * Whatever Context this provider returns is passed on unchanged as the view model's appContext
   * argument.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<CallTerminationBus> callTerminationBusProvider;

  private final Provider<IncomingCallCoordinator> incomingCallCoordinatorProvider;

  /**
   * The scope is supplied from the graph as a plain CoroutineScope; this factory neither creates
   * nor cancels it.
   */
  private final Provider<CoroutineScope> applicationScopeProvider;

  public CallViewModel_Factory(Provider<WsManager> wsManagerProvider,
      Provider<CallRepository> callRepositoryProvider, Provider<CallEngine> callEngineProvider,
      Provider<CallForegroundSession> foregroundSessionProvider,
      Provider<Context> appContextProvider, Provider<AccountManager> accountManagerProvider,
      Provider<CallTerminationBus> callTerminationBusProvider,
      Provider<IncomingCallCoordinator> incomingCallCoordinatorProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    this.wsManagerProvider = wsManagerProvider;
    this.callRepositoryProvider = callRepositoryProvider;
    this.callEngineProvider = callEngineProvider;
    this.foregroundSessionProvider = foregroundSessionProvider;
    this.appContextProvider = appContextProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.callTerminationBusProvider = callTerminationBusProvider;
    this.incomingCallCoordinatorProvider = incomingCallCoordinatorProvider;
    this.applicationScopeProvider = applicationScopeProvider;
  }

  @Override
  public CallViewModel get() {
    // Java evaluates arguments left to right, so all nine providers are queried, in field order,
    // before the constructor runs; if any of them throws, no view model is created.
    return newInstance(wsManagerProvider.get(), callRepositoryProvider.get(), callEngineProvider.get(), foregroundSessionProvider.get(), appContextProvider.get(), accountManagerProvider.get(), callTerminationBusProvider.get(), incomingCallCoordinatorProvider.get(), applicationScopeProvider.get());
  }

  public static CallViewModel_Factory create(Provider<WsManager> wsManagerProvider,
      Provider<CallRepository> callRepositoryProvider, Provider<CallEngine> callEngineProvider,
      Provider<CallForegroundSession> foregroundSessionProvider,
      Provider<Context> appContextProvider, Provider<AccountManager> accountManagerProvider,
      Provider<CallTerminationBus> callTerminationBusProvider,
      Provider<IncomingCallCoordinator> incomingCallCoordinatorProvider,
      Provider<CoroutineScope> applicationScopeProvider) {
    // Equivalent to the public constructor; it only stores the nine providers and resolves none of
    // them.
    return new CallViewModel_Factory(wsManagerProvider, callRepositoryProvider, callEngineProvider, foregroundSessionProvider, appContextProvider, accountManagerProvider, callTerminationBusProvider, incomingCallCoordinatorProvider, applicationScopeProvider);
  }

  public static CallViewModel newInstance(WsManager wsManager, CallRepository callRepository,
      CallEngine callEngine, CallForegroundSession foregroundSession, Context appContext,
      AccountManager accountManager, CallTerminationBus callTerminationBus,
      IncomingCallCoordinator incomingCallCoordinator, CoroutineScope applicationScope) {
    // Arguments are forwarded by position, so this list has to follow the CallViewModel
    // constructor exactly.
    return new CallViewModel(wsManager, callRepository, callEngine, foregroundSession, appContext, accountManager, callTerminationBus, incomingCallCoordinator, applicationScope);
  }
}
