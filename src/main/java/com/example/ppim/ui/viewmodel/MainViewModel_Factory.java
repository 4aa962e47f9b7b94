/*
 * Builds MainViewModel for Dagger from seven dependencies: the chat, friend and user repositories,
 * WsManager, ConfigManager, NetworkMonitor and AccountManager. Each dependency arrives as a
 * Provider held in a final field. get() asks every provider for a value and hands the values to
 * newInstance, which calls the MainViewModel constructor. create() and the public constructor do
 * the same wiring, so callers can build the factory either way.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.remote.ws.WsManager;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.FriendRepository;
import com.example.ppim.data.repository.UserRepository;
import com.example.ppim.util.NetworkMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<FriendRepository> friendRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<AccountManager> accountManagerProvider;

  /**
   * Stores the providers without calling them, so no dependency is resolved until get() runs.
   */
  public MainViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider, Provider<WsManager> wsManagerProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.friendRepositoryProvider = friendRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.configManagerProvider = configManagerProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public MainViewModel get() {
    // Calls every provider on each get(), in constructor parameter order, and yields a new
    // MainViewModel each time; whether the seven dependencies are shared instances depends on each
    // provider's scope. If any provider throws, no view model is built.
    return newInstance(chatRepositoryProvider.get(), friendRepositoryProvider.get(), userRepositoryProvider.get(), wsManagerProvider.get(), configManagerProvider.get(), networkMonitorProvider.get(), accountManagerProvider.get());
  }

  public static MainViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider,
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider, Provider<WsManager> wsManagerProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<AccountManager> accountManagerProvider) {
    return new MainViewModel_Factory(chatRepositoryProvider, friendRepositoryProvider, userRepositoryProvider, wsManagerProvider, configManagerProvider, networkMonitorProvider, accountManagerProvider);
  }

  /**
   * All seven parameters have distinct types, so a swapped argument fails to compile.
   */
  public static MainViewModel newInstance(ChatRepository chatRepository,
      FriendRepository friendRepository, UserRepository userRepository, WsManager wsManager,
      ConfigManager configManager, NetworkMonitor networkMonitor, AccountManager accountManager) {
    return new MainViewModel(chatRepository, friendRepository, userRepository, wsManager, configManager, networkMonitor, accountManager);
  }
}
