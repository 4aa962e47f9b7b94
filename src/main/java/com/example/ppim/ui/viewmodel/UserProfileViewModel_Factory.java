/*
 * Builds a UserProfileViewModel from six providers: a SavedStateHandle; the profile, friend and
 * chat repositories; an account manager; and a config manager. The providers are stored at
 * construction and resolved only when get runs, and get passes the results straight to
 * newInstance, so each call constructs a new view model. newInstance can be called directly when
 * the dependencies already exist.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.FriendRepository;
import com.example.ppim.data.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserProfileViewModel_Factory implements Factory<UserProfileViewModel> {
  /**
   * The SavedStateHandle arrives through a provider like the other dependencies, so each view
   * model gets whatever handle that provider returns when get is called.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<FriendRepository> friendRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<ConfigManager> configManagerProvider;

  public UserProfileViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<ConfigManager> configManagerProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.friendRepositoryProvider = friendRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public UserProfileViewModel get() {
    // Java evaluates the six arguments left to right, so the saved state handle is resolved first
    // and the config manager last. If any provider throws, no view model is built and the later
    // providers are not asked.
    return newInstance(savedStateHandleProvider.get(), profileRepositoryProvider.get(), friendRepositoryProvider.get(), chatRepositoryProvider.get(), accountManagerProvider.get(), configManagerProvider.get());
  }

  public static UserProfileViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<ConfigManager> configManagerProvider) {
    return new UserProfileViewModel_Factory(savedStateHandleProvider, profileRepositoryProvider, friendRepositoryProvider, chatRepositoryProvider, accountManagerProvider, configManagerProvider);
  }

  /**
   * Parameters are passed positionally to the UserProfileViewModel constructor. Changing that
   * constructor's order means changing this signature and the call in get together.
   */
  public static UserProfileViewModel newInstance(SavedStateHandle savedStateHandle,
      ProfileRepository profileRepository, FriendRepository friendRepository,
      ChatRepository chatRepository, AccountManager accountManager, ConfigManager configManager) {
    return new UserProfileViewModel(savedStateHandle, profileRepository, friendRepository, chatRepository, accountManager, configManager);
  }
}
