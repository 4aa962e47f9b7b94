/*
 * Builds ProfileViewModel for Dagger from five dependencies: UserRepository, FileRepository,
 * AccountManager, WsManager and ConfigManager, each held as a Provider. get() resolves all five
 * and hands them to newInstance, which invokes the ProfileViewModel constructor. create() is a
 * static route to this factory's constructor with the same providers.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.remote.ws.WsManager;
import com.example.ppim.data.repository.FileRepository;
import com.example.ppim.data.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<ConfigManager> configManagerProvider;

  /**
   * Only stores the providers; no dependency is resolved while the factory is built.
   */
  public ProfileViewModel_Factory(Provider<UserRepository> userRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<AccountManager> accountManagerProvider, Provider<WsManager> wsManagerProvider,
      Provider<ConfigManager> configManagerProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Calls each provider once per request, in constructor order, and yields a fresh
    // ProfileViewModel; if any provider throws, none is built.
    return newInstance(userRepositoryProvider.get(), fileRepositoryProvider.get(), accountManagerProvider.get(), wsManagerProvider.get(), configManagerProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<UserRepository> userRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<AccountManager> accountManagerProvider, Provider<WsManager> wsManagerProvider,
      Provider<ConfigManager> configManagerProvider) {
    return new ProfileViewModel_Factory(userRepositoryProvider, fileRepositoryProvider, accountManagerProvider, wsManagerProvider, configManagerProvider);
  }

  /**
   * The five parameters have distinct types, so passing them in the wrong order fails to compile.
   */
  public static ProfileViewModel newInstance(UserRepository userRepository,
      FileRepository fileRepository, AccountManager accountManager, WsManager wsManager,
      ConfigManager configManager) {
    return new ProfileViewModel(userRepository, fileRepository, accountManager, wsManager, configManager);
  }
}
