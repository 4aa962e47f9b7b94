/*
 * Builds DynamicPostViewModel instances from eight injected providers. The constructor and create
 * only capture the providers. Each get() call resolves all eight and passes them to newInstance,
 * which calls the DynamicPostViewModel constructor. Unlike the chat factory, the Context provider
 * comes first here, and every method keeps that same order so each value reaches its matching
 * constructor parameter.
 */
package com.example.ppim.ui.viewmodel;

import android.content.Context;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.remote.ws.WsManager;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.DynamicPostRepository;
import com.example.ppim.data.repository.FileRepository;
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
public final class DynamicPostViewModel_Factory implements Factory<DynamicPostViewModel> {
  // Each field holds a Provider, not a resolved object, so resolution is deferred to each get()
  // call. repositoryProvider supplies the DynamicPostRepository; the others are named after their
  // types.
  private final Provider<Context> appContextProvider;

  private final Provider<DynamicPostRepository> repositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<FriendRepository> friendRepositoryProvider;

  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public DynamicPostViewModel_Factory(Provider<Context> appContextProvider,
      Provider<DynamicPostRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider, Provider<WsManager> wsManagerProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<AccountManager> accountManagerProvider) {
    // The providers are stored without being called or null-checked. A null argument surfaces only
    // as a NullPointerException inside get().
    this.appContextProvider = appContextProvider;
    this.repositoryProvider = repositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.friendRepositoryProvider = friendRepositoryProvider;
    this.configManagerProvider = configManagerProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public DynamicPostViewModel get() {
    // Arguments are evaluated left to right, from appContextProvider to accountManagerProvider.
    // Every call produces a separate DynamicPostViewModel.
    return newInstance(appContextProvider.get(), repositoryProvider.get(), chatRepositoryProvider.get(), wsManagerProvider.get(), fileRepositoryProvider.get(), friendRepositoryProvider.get(), configManagerProvider.get(), accountManagerProvider.get());
  }

  public static DynamicPostViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<DynamicPostRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider, Provider<WsManager> wsManagerProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<AccountManager> accountManagerProvider) {
    // Equivalent to calling the constructor with the same eight providers in the same order.
    return new DynamicPostViewModel_Factory(appContextProvider, repositoryProvider, chatRepositoryProvider, wsManagerProvider, fileRepositoryProvider, friendRepositoryProvider, configManagerProvider, accountManagerProvider);
  }

  public static DynamicPostViewModel newInstance(Context appContext,
      DynamicPostRepository repository, ChatRepository chatRepository, WsManager wsManager,
      FileRepository fileRepository, FriendRepository friendRepository,
      ConfigManager configManager, AccountManager accountManager) {
    // Positional hand-off. A change to DynamicPostViewModel's constructor parameters must be
    // mirrored here, in this method's signature and in get().
    return new DynamicPostViewModel(appContext, repository, chatRepository, wsManager, fileRepository, friendRepository, configManager, accountManager);
  }
}
