/*
 * Builds MyQrCodeViewModel for Dagger from a DynamicRetrofitFactory, an AccountManager and a
 * ConfigManager, each kept as a Provider. get() pulls one value from each provider and forwards
 * them through newInstance to the constructor. create() builds the factory from the same three
 * providers.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.remote.DynamicRetrofitFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MyQrCodeViewModel_Factory implements Factory<MyQrCodeViewModel> {
  private final Provider<DynamicRetrofitFactory> dynamicRetrofitFactoryProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<ConfigManager> configManagerProvider;

  /**
   * Holds the providers unresolved, so building this factory creates no dependency.
   */
  public MyQrCodeViewModel_Factory(Provider<DynamicRetrofitFactory> dynamicRetrofitFactoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<ConfigManager> configManagerProvider) {
    this.dynamicRetrofitFactoryProvider = dynamicRetrofitFactoryProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public MyQrCodeViewModel get() {
    // Runs on each request and gives a fresh view model; each dependency is shared or new
    // according to its provider's scope.
    return newInstance(dynamicRetrofitFactoryProvider.get(), accountManagerProvider.get(), configManagerProvider.get());
  }

  public static MyQrCodeViewModel_Factory create(
      Provider<DynamicRetrofitFactory> dynamicRetrofitFactoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<ConfigManager> configManagerProvider) {
    return new MyQrCodeViewModel_Factory(dynamicRetrofitFactoryProvider, accountManagerProvider, configManagerProvider);
  }

  public static MyQrCodeViewModel newInstance(DynamicRetrofitFactory dynamicRetrofitFactory,
      AccountManager accountManager, ConfigManager configManager) {
    return new MyQrCodeViewModel(dynamicRetrofitFactory, accountManager, configManager);
  }
}
