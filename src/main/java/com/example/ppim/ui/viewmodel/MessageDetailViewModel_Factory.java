/*
 * Builds MessageDetailViewModel for Dagger from a SavedStateHandle, a ChatRepository and a
 * ConfigManager, each held as a Provider. get() resolves the three providers and passes the values
 * to newInstance, which invokes the constructor. create() is a static alternative to the public
 * constructor.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MessageDetailViewModel_Factory implements Factory<MessageDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ConfigManager> configManagerProvider;

  /**
   * Only stores the providers; nothing is resolved until get().
   */
  public MessageDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public MessageDetailViewModel get() {
    // Calls the three providers in constructor order on each get(), producing a new view model
    // every time.
    return newInstance(savedStateHandleProvider.get(), chatRepositoryProvider.get(), configManagerProvider.get());
  }

  public static MessageDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider) {
    return new MessageDetailViewModel_Factory(savedStateHandleProvider, chatRepositoryProvider, configManagerProvider);
  }

  public static MessageDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      ChatRepository chatRepository, ConfigManager configManager) {
    return new MessageDetailViewModel(savedStateHandle, chatRepository, configManager);
  }
}
