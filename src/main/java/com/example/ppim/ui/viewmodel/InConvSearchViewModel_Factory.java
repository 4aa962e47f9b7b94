/*
 * Builds InConvSearchViewModel instances from three providers: the chat repository, the config
 * manager and a SavedStateHandle. The constructor and create store them, get() resolves each one
 * per call, and newInstance passes the values positionally to the InConvSearchViewModel
 * constructor, so all methods must keep the same order.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class InConvSearchViewModel_Factory implements Factory<InConvSearchViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ConfigManager> configManagerProvider;

  // The SavedStateHandle comes from a provider like the other dependencies, so each get() call
  // receives whatever handle that provider returns at the time.
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public InConvSearchViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.configManagerProvider = configManagerProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public InConvSearchViewModel get() {
    // Resolves the providers left to right and builds a new InConvSearchViewModel on every call. A
    // null provider throws a NullPointerException here.
    return newInstance(chatRepositoryProvider.get(), configManagerProvider.get(), savedStateHandleProvider.get());
  }

  public static InConvSearchViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new InConvSearchViewModel_Factory(chatRepositoryProvider, configManagerProvider, savedStateHandleProvider);
  }

  public static InConvSearchViewModel newInstance(ChatRepository chatRepository,
      ConfigManager configManager, SavedStateHandle savedStateHandle) {
    // If InConvSearchViewModel's constructor parameters change, this call, the signature above and
    // get() must be updated together.
    return new InConvSearchViewModel(chatRepository, configManager, savedStateHandle);
  }
}
