/*
 * Builds AppStatusObserver instances from four providers: network signals, account manager,
 * lifecycle observer and network monitor. create() wraps the providers in a factory, and get()
 * resolves each provider at call time and hands the results to newInstance(). newInstance() can
 * also be called directly with dependencies that are already built. Nothing is cached here, so
 * every get() call asks each provider again and constructs a fresh observer.
 */
package com.example.ppim.data;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.util.AppLifecycleObserver;
import com.example.ppim.util.NetworkMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppStatusObserver_Factory implements Factory<AppStatusObserver> {
  private final Provider<NetworkStatusSignals> networkSignalsProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<AppLifecycleObserver> lifecycleObserverProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  public AppStatusObserver_Factory(Provider<NetworkStatusSignals> networkSignalsProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppLifecycleObserver> lifecycleObserverProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.networkSignalsProvider = networkSignalsProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.lifecycleObserverProvider = lifecycleObserverProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public AppStatusObserver get() {
    // Java evaluates arguments left to right, so the providers are read in constructor-argument
    // order. The observer receives whatever each provider returns at this moment, whether shared
    // or new.
    return newInstance(networkSignalsProvider.get(), accountManagerProvider.get(), lifecycleObserverProvider.get(), networkMonitorProvider.get());
  }

  public static AppStatusObserver_Factory create(
      Provider<NetworkStatusSignals> networkSignalsProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppLifecycleObserver> lifecycleObserverProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new AppStatusObserver_Factory(networkSignalsProvider, accountManagerProvider, lifecycleObserverProvider, networkMonitorProvider);
  }

  public static AppStatusObserver newInstance(NetworkStatusSignals networkSignals,
      AccountManager accountManager, AppLifecycleObserver lifecycleObserver,
      NetworkMonitor networkMonitor) {
    return new AppStatusObserver(networkSignals, accountManager, lifecycleObserver, networkMonitor);
  }
}
