/*
 * Builds ChatViewModel instances from nine injected providers. The constructor only stores the
 * providers, so nothing is resolved until get() runs. get() then asks each provider for its value
 * and hands all nine to newInstance, the one place here that calls the ChatViewModel constructor.
 * create is a static equivalent of the constructor and takes the same providers in the same order.
 * The parameter order must stay identical across the constructor, create, get and newInstance, or
 * a dependency lands in the wrong ChatViewModel slot.
 */
package com.example.ppim.ui.viewmodel;

import android.content.Context;

import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.FavoriteRepository;
import com.example.ppim.data.repository.FileRepository;
import com.example.ppim.data.repository.GroupRepository;
import com.example.ppim.util.ActiveConversationTracker;
import com.example.ppim.util.NotificationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The suppressions only silence compiler warnings about raw types, unchecked generics, casts and
 * Kotlin-internal access; they do not change behavior.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  // Each field holds a Provider rather than a value, so the dependency is fetched again on every
  // get() call. Whether that yields a shared or a fresh object is decided by the provider, not
  // here.
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<FavoriteRepository> favoriteRepositoryProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<ActiveConversationTracker> activeConversationTrackerProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<Context> appContextProvider;

  public ChatViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<FavoriteRepository> favoriteRepositoryProvider,
      Provider<AccountManager> accountManagerProvider, Provider<ConfigManager> configManagerProvider,
      Provider<ActiveConversationTracker> activeConversationTrackerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<Context> appContextProvider) {
    // These are plain stores with no null check. A null provider is accepted here and only fails,
    // with a NullPointerException, when get() later calls it.
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.favoriteRepositoryProvider = favoriteRepositoryProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.configManagerProvider = configManagerProvider;
    this.activeConversationTrackerProvider = activeConversationTrackerProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ChatViewModel get() {
    // Java evaluates the arguments left to right, so chatRepositoryProvider resolves first and
    // appContextProvider last. Each call constructs a new ChatViewModel through newInstance.
    return newInstance(chatRepositoryProvider.get(), fileRepositoryProvider.get(), groupRepositoryProvider.get(), favoriteRepositoryProvider.get(), accountManagerProvider.get(), configManagerProvider.get(), activeConversationTrackerProvider.get(), notificationHelperProvider.get(), appContextProvider.get());
  }

  public static ChatViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<FavoriteRepository> favoriteRepositoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<ActiveConversationTracker> activeConversationTrackerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<Context> appContextProvider) {
    // Delegates straight to the constructor, so create(a, b, ...) and new ChatViewModel_Factory(a,
    // b, ...) give equivalent factories.
    return new ChatViewModel_Factory(chatRepositoryProvider, fileRepositoryProvider, groupRepositoryProvider, favoriteRepositoryProvider, accountManagerProvider, configManagerProvider, activeConversationTrackerProvider, notificationHelperProvider, appContextProvider);
  }

  public static ChatViewModel newInstance(ChatRepository chatRepository,
      FileRepository fileRepository, GroupRepository groupRepository,
      FavoriteRepository favoriteRepository, AccountManager accountManager,
      ConfigManager configManager, ActiveConversationTracker activeConversationTracker,
      NotificationHelper notificationHelper, Context appContext) {
    // Arguments pass by position. If ChatViewModel's constructor gains, drops or reorders a
    // parameter, this call, the signature above and get() must change together.
    return new ChatViewModel(chatRepository, fileRepository, groupRepository, favoriteRepository, accountManager, configManager, activeConversationTracker, notificationHelper, appContext);
  }
}
