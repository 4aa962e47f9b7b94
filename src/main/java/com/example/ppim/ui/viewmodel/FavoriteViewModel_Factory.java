/*
 * Builds FavoriteViewModel instances from four injected providers. The constructor and create
 * store the providers, get() resolves them in order, and newInstance passes the results to the
 * FavoriteViewModel constructor. All four methods must keep the same parameter order so each
 * dependency reaches the right constructor slot.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.FavoriteRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class FavoriteViewModel_Factory implements Factory<FavoriteViewModel> {
  // repositoryProvider supplies the FavoriteRepository. Values are fetched from these providers on
  // each get(), not at construction.
  private final Provider<FavoriteRepository> repositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public FavoriteViewModel_Factory(Provider<FavoriteRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.configManagerProvider = configManagerProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public FavoriteViewModel get() {
    // Resolves the providers left to right and creates a new FavoriteViewModel on every call. A
    // null provider fails here with a NullPointerException.
    return newInstance(repositoryProvider.get(), chatRepositoryProvider.get(), configManagerProvider.get(), accountManagerProvider.get());
  }

  public static FavoriteViewModel_Factory create(
      Provider<FavoriteRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<AccountManager> accountManagerProvider) {
    return new FavoriteViewModel_Factory(repositoryProvider, chatRepositoryProvider, configManagerProvider, accountManagerProvider);
  }

  public static FavoriteViewModel newInstance(FavoriteRepository repository,
      ChatRepository chatRepository, ConfigManager configManager, AccountManager accountManager) {
    // Arguments pass positionally, so any change to FavoriteViewModel's constructor must be
    // repeated in this signature and in get().
    return new FavoriteViewModel(repository, chatRepository, configManager, accountManager);
  }
}
