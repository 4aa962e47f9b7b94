/*
 * Builds FriendViewModel instances from four injected providers. The providers are stored by the
 * constructor or by create. Each get() call resolves them and passes the values to newInstance,
 * which calls the FriendViewModel constructor. The parameter order must stay the same across all
 * four methods so each value fills the matching constructor parameter.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.FriendRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class FriendViewModel_Factory implements Factory<FriendViewModel> {
  // Each Provider is queried only inside get(), so a dependency is looked up per view model rather
  // than once for this factory.
  private final Provider<FriendRepository> friendRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public FriendViewModel_Factory(Provider<FriendRepository> friendRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.friendRepositoryProvider = friendRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.configManagerProvider = configManagerProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public FriendViewModel get() {
    // Evaluates the providers from friendRepositoryProvider to accountManagerProvider and returns
    // a new FriendViewModel each time. A null provider throws a NullPointerException here.
    return newInstance(friendRepositoryProvider.get(), chatRepositoryProvider.get(), configManagerProvider.get(), accountManagerProvider.get());
  }

  public static FriendViewModel_Factory create(
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<AccountManager> accountManagerProvider) {
    return new FriendViewModel_Factory(friendRepositoryProvider, chatRepositoryProvider, configManagerProvider, accountManagerProvider);
  }

  public static FriendViewModel newInstance(FriendRepository friendRepository,
      ChatRepository chatRepository, ConfigManager configManager, AccountManager accountManager) {
    // Positional call. Changing FriendViewModel's constructor parameters means updating this
    // signature and get() as well.
    return new FriendViewModel(friendRepository, chatRepository, configManager, accountManager);
  }
}
