/*
 * Builds GroupViewModel instances from five injected providers. The constructor and create only
 * keep the providers. Each get() call resolves all five, in the order group, chat, file, config,
 * account, and passes them to newInstance, which calls the GroupViewModel constructor. That order
 * is shared by every method here and must match the constructor's.
 */
package com.example.ppim.ui.viewmodel;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.FileRepository;
import com.example.ppim.data.repository.GroupRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class GroupViewModel_Factory implements Factory<GroupViewModel> {
  // The fields hold providers, not resolved objects. Each GroupViewModel built by get() fetches
  // its dependencies anew from them.
  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public GroupViewModel_Factory(Provider<GroupRepository> groupRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<AccountManager> accountManagerProvider) {
    // No null checks are made; a missing provider only shows up as a NullPointerException when
    // get() runs.
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.configManagerProvider = configManagerProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public GroupViewModel get() {
    // Arguments resolve left to right and every call returns a new GroupViewModel.
    return newInstance(groupRepositoryProvider.get(), chatRepositoryProvider.get(), fileRepositoryProvider.get(), configManagerProvider.get(), accountManagerProvider.get());
  }

  public static GroupViewModel_Factory create(
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<AccountManager> accountManagerProvider) {
    // Same result as calling the constructor with these five providers in this order.
    return new GroupViewModel_Factory(groupRepositoryProvider, chatRepositoryProvider, fileRepositoryProvider, configManagerProvider, accountManagerProvider);
  }

  public static GroupViewModel newInstance(GroupRepository groupRepository,
      ChatRepository chatRepository, FileRepository fileRepository, ConfigManager configManager,
      AccountManager accountManager) {
    // Arguments pass by position, so the FileRepository must stay third. Any change to
    // GroupViewModel's constructor must be reflected here and in get().
    return new GroupViewModel(groupRepository, chatRepository, fileRepository, configManager, accountManager);
  }
}
