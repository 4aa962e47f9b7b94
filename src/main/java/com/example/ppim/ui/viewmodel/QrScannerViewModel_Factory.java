/*
 * Builds a QrScannerViewModel from a DynamicRetrofitFactory provider and an AccountManager
 * provider. The providers are stored at construction and resolved only when get runs, and get
 * passes the results to newInstance. newInstance can also be called directly with dependencies
 * already in hand, and both paths end in the same constructor call.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.remote.DynamicRetrofitFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QrScannerViewModel_Factory implements Factory<QrScannerViewModel> {
  /**
   * A provider is held instead of a resolved object, so resolution waits until get runs.
   */
  private final Provider<DynamicRetrofitFactory> dynamicRetrofitFactoryProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public QrScannerViewModel_Factory(
      Provider<DynamicRetrofitFactory> dynamicRetrofitFactoryProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.dynamicRetrofitFactoryProvider = dynamicRetrofitFactoryProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public QrScannerViewModel get() {
    // Java evaluates arguments left to right, so the retrofit factory provider is asked before the
    // account manager provider. Each call builds a new view model.
    return newInstance(dynamicRetrofitFactoryProvider.get(), accountManagerProvider.get());
  }

  public static QrScannerViewModel_Factory create(
      Provider<DynamicRetrofitFactory> dynamicRetrofitFactoryProvider,
      Provider<AccountManager> accountManagerProvider) {
    return new QrScannerViewModel_Factory(dynamicRetrofitFactoryProvider, accountManagerProvider);
  }

  public static QrScannerViewModel newInstance(DynamicRetrofitFactory dynamicRetrofitFactory,
      AccountManager accountManager) {
    return new QrScannerViewModel(dynamicRetrofitFactory, accountManager);
  }
}
