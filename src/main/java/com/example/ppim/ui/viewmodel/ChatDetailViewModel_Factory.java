/*
 * Creates ChatDetailViewModel objects for Dagger from three providers: SavedStateHandle,
 * ChatRepository and ConfigManager. create and the constructor only keep the providers. get
 * resolves all three in that order and passes them to newInstance, which calls the
 * ChatDetailViewModel constructor.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatDetailViewModel_Factory implements Factory<ChatDetailViewModel> {
  /**
   * The SavedStateHandle arrives through a provider like the other two dependencies, so this
   * factory needs no knowledge of where the saved state comes from.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ConfigManager> configManagerProvider;

  public ChatDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ChatDetailViewModel get() {
    // Each call asks all three providers again and returns a new view model; nothing is reused
    // between calls.
    return newInstance(savedStateHandleProvider.get(), chatRepositoryProvider.get(), configManagerProvider.get());
  }

  public static ChatDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider) {
    return new ChatDetailViewModel_Factory(savedStateHandleProvider, chatRepositoryProvider, configManagerProvider);
  }

  public static ChatDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      ChatRepository chatRepository, ConfigManager configManager) {
    // Arguments are passed by position and must follow the ChatDetailViewModel constructor.
    return new ChatDetailViewModel(savedStateHandle, chatRepository, configManager);
  }
}
