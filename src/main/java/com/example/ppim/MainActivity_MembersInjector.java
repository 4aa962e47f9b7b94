/*
 * Fills the dependency fields of a MainActivity instance from eleven javax.inject providers handed
 * in at construction. The static create factory and the constructor only store the providers, and
 * nothing is resolved until injectMembers runs on a given activity. Two dependencies are fetched
 * immediately with get(). The other nine are wrapped by Dagger's DoubleCheck.lazy, so their
 * providers are consulted only when the activity first calls get() on the Lazy field. The static
 * per-field inject methods do the actual assignment, so those MainActivity fields must be visible
 * from this package.
 */
package com.example.ppim;

import com.example.ppim.data.agora.CallForegroundSession;
import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.local.DatabaseProvider;
import com.example.ppim.data.local.PrivacyConsentManager;
import com.example.ppim.data.local.SystemNoticeManager;
import com.example.ppim.data.local.ThemeManager;
import com.example.ppim.data.remote.ws.ManualVersionCheckBus;
import com.example.ppim.data.remote.ws.WsManager;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.PublicConfigRepository;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  // Resolved eagerly in injectMembers, so any failure in building this dependency surfaces during
  // injection rather than later.
  private final Provider<CallForegroundSession> callForegroundSessionProvider;

  // This provider and the others ending in LazyProvider are never called directly here; each is
  // handed to DoubleCheck.lazy, so get() on them happens at most once per Lazy wrapper.
  private final Provider<AccountManager> accountManagerLazyProvider;

  private final Provider<ThemeManager> themeManagerLazyProvider;

  private final Provider<ConfigManager> configManagerLazyProvider;

  private final Provider<DatabaseProvider> databaseProviderLazyProvider;

  private final Provider<PublicConfigRepository> publicConfigRepositoryLazyProvider;

  private final Provider<WsManager> wsManagerLazyProvider;

  private final Provider<ChatRepository> chatRepositoryLazyProvider;

  private final Provider<ManualVersionCheckBus> manualVersionCheckBusLazyProvider;

  private final Provider<SystemNoticeManager> systemNoticeManagerLazyProvider;

  // Like callForegroundSessionProvider, this is resolved eagerly at injection time rather than
  // wrapped in a Lazy.
  private final Provider<PrivacyConsentManager> privacyConsentManagerProvider;

  public MainActivity_MembersInjector(
      Provider<CallForegroundSession> callForegroundSessionProvider,
      Provider<AccountManager> accountManagerLazyProvider,
      Provider<ThemeManager> themeManagerLazyProvider,
      Provider<ConfigManager> configManagerLazyProvider,
      Provider<DatabaseProvider> databaseProviderLazyProvider,
      Provider<PublicConfigRepository> publicConfigRepositoryLazyProvider,
      Provider<WsManager> wsManagerLazyProvider,
      Provider<ChatRepository> chatRepositoryLazyProvider,
      Provider<ManualVersionCheckBus> manualVersionCheckBusLazyProvider,
      Provider<SystemNoticeManager> systemNoticeManagerLazyProvider,
      Provider<PrivacyConsentManager> privacyConsentManagerProvider) {
    // Providers are stored as given with no checks, so a missing provider fails only once
    // injectMembers uses it.
    this.callForegroundSessionProvider = callForegroundSessionProvider;
    this.accountManagerLazyProvider = accountManagerLazyProvider;
    this.themeManagerLazyProvider = themeManagerLazyProvider;
    this.configManagerLazyProvider = configManagerLazyProvider;
    this.databaseProviderLazyProvider = databaseProviderLazyProvider;
    this.publicConfigRepositoryLazyProvider = publicConfigRepositoryLazyProvider;
    this.wsManagerLazyProvider = wsManagerLazyProvider;
    this.chatRepositoryLazyProvider = chatRepositoryLazyProvider;
    this.manualVersionCheckBusLazyProvider = manualVersionCheckBusLazyProvider;
    this.systemNoticeManagerLazyProvider = systemNoticeManagerLazyProvider;
    this.privacyConsentManagerProvider = privacyConsentManagerProvider;
  }

  // Builds an injector holding the given providers; no provider is called here, so creating the
  // injector costs nothing beyond storing references.
  public static MembersInjector<MainActivity> create(
      Provider<CallForegroundSession> callForegroundSessionProvider,
      Provider<AccountManager> accountManagerLazyProvider,
      Provider<ThemeManager> themeManagerLazyProvider,
      Provider<ConfigManager> configManagerLazyProvider,
      Provider<DatabaseProvider> databaseProviderLazyProvider,
      Provider<PublicConfigRepository> publicConfigRepositoryLazyProvider,
      Provider<WsManager> wsManagerLazyProvider,
      Provider<ChatRepository> chatRepositoryLazyProvider,
      Provider<ManualVersionCheckBus> manualVersionCheckBusLazyProvider,
      Provider<SystemNoticeManager> systemNoticeManagerLazyProvider,
      Provider<PrivacyConsentManager> privacyConsentManagerProvider) {
    return new MainActivity_MembersInjector(callForegroundSessionProvider, accountManagerLazyProvider, themeManagerLazyProvider, configManagerLazyProvider, databaseProviderLazyProvider, publicConfigRepositoryLazyProvider, wsManagerLazyProvider, chatRepositoryLazyProvider, manualVersionCheckBusLazyProvider, systemNoticeManagerLazyProvider, privacyConsentManagerProvider);
  }

  // Assigns all eleven fields in a fixed order: the eager call-session dependency first, then the
  // nine Lazy wrappers, then the eager privacy-consent dependency. Each call creates new Lazy
  // wrappers, so injecting the same activity twice replaces its Lazy fields. Whether the
  // underlying objects are then shared depends on how the passed providers are scoped.
  @Override
  public void injectMembers(MainActivity instance) {
    // get() runs now, so the activity holds a concrete CallForegroundSession as soon as injection
    // returns.
    injectCallForegroundSession(instance, callForegroundSessionProvider.get());
    // DoubleCheck.lazy caches the first value from the provider using double-checked locking.
    // Repeated accountManagerLazy.get() calls from any thread therefore return the same
    // AccountManager; for example, two calls lead to one provider invocation.
    injectAccountManagerLazy(instance, DoubleCheck.lazy(accountManagerLazyProvider));
    injectThemeManagerLazy(instance, DoubleCheck.lazy(themeManagerLazyProvider));
    injectConfigManagerLazy(instance, DoubleCheck.lazy(configManagerLazyProvider));
    injectDatabaseProviderLazy(instance, DoubleCheck.lazy(databaseProviderLazyProvider));
    injectPublicConfigRepositoryLazy(instance, DoubleCheck.lazy(publicConfigRepositoryLazyProvider));
    injectWsManagerLazy(instance, DoubleCheck.lazy(wsManagerLazyProvider));
    injectChatRepositoryLazy(instance, DoubleCheck.lazy(chatRepositoryLazyProvider));
    injectManualVersionCheckBusLazy(instance, DoubleCheck.lazy(manualVersionCheckBusLazyProvider));
    injectSystemNoticeManagerLazy(instance, DoubleCheck.lazy(systemNoticeManagerLazyProvider));
    // Resolved eagerly and last in the sequence; if its provider throws, every earlier field has
    // already been assigned and stays assigned.
    injectPrivacyConsentManager(instance, privacyConsentManagerProvider.get());
  }

  // Writes the field directly without checks; being public and static, it can set just this one
  // field without touching the other providers.
  public static void injectCallForegroundSession(MainActivity instance,
      CallForegroundSession callForegroundSession) {
    instance.callForegroundSession = callForegroundSession;
  }

  // Stores the Lazy as given; the AccountManager itself is not created until the activity calls
  // get() on it.
  public static void injectAccountManagerLazy(MainActivity instance,
      Lazy<AccountManager> accountManagerLazy) {
    instance.accountManagerLazy = accountManagerLazy;
  }

  public static void injectThemeManagerLazy(MainActivity instance,
      Lazy<ThemeManager> themeManagerLazy) {
    instance.themeManagerLazy = themeManagerLazy;
  }

  public static void injectConfigManagerLazy(MainActivity instance,
      Lazy<ConfigManager> configManagerLazy) {
    instance.configManagerLazy = configManagerLazy;
  }

  public static void injectDatabaseProviderLazy(MainActivity instance,
      Lazy<DatabaseProvider> databaseProviderLazy) {
    instance.databaseProviderLazy = databaseProviderLazy;
  }

  public static void injectPublicConfigRepositoryLazy(MainActivity instance,
      Lazy<PublicConfigRepository> publicConfigRepositoryLazy) {
    instance.publicConfigRepositoryLazy = publicConfigRepositoryLazy;
  }

  // Same pattern as the other Lazy setters: a plain field write that does not resolve the
  // WsManager.
  public static void injectWsManagerLazy(MainActivity instance, Lazy<WsManager> wsManagerLazy) {
    instance.wsManagerLazy = wsManagerLazy;
  }

  public static void injectChatRepositoryLazy(MainActivity instance,
      Lazy<ChatRepository> chatRepositoryLazy) {
    instance.chatRepositoryLazy = chatRepositoryLazy;
  }

  public static void injectManualVersionCheckBusLazy(MainActivity instance,
      Lazy<ManualVersionCheckBus> manualVersionCheckBusLazy) {
    instance.manualVersionCheckBusLazy = manualVersionCheckBusLazy;
  }

  public static void injectSystemNoticeManagerLazy(MainActivity instance,
      Lazy<SystemNoticeManager> systemNoticeManagerLazy) {
    instance.systemNoticeManagerLazy = systemNoticeManagerLazy;
  }

  // Last setter; it receives an already-resolved PrivacyConsentManager rather than a Lazy.
  public static void injectPrivacyConsentManager(MainActivity instance,
      PrivacyConsentManager privacyConsentManager) {
    instance.privacyConsentManager = privacyConsentManager;
  }
}
