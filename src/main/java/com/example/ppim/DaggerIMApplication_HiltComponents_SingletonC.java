/*
 * Builds the app's object graph: a root component created from an ApplicationContextModule keeps
 * one memoized instance per application-wide type, and child components for retained activity
 * state, activities, fragments, views, ViewModels and services reach back into it. Each component
 * turns an integer id into a constructor call through its own SwitchingProvider; DoubleCheck
 * wrapping makes root objects single per root component, while ViewModel providers build a new
 * object on every get(). Objects come into being on first request, and Lazy wrappers defer some of
 * them further. The retrofit factory and the HTTP interceptors form a cycle that initialize()
 * closes, so nothing may request an object before it returns. Activities, the call service and
 * ViewModels all read the same root instances, so objects such as the session cipher, account
 * manager and call foreground session are shared among them.
 */
package com.example.ppim;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.example.ppim.data.AppStatusObserver;
import com.example.ppim.data.NetworkStatusSignals;
import com.example.ppim.data.agora.CallEngine;
import com.example.ppim.data.agora.CallForegroundService;
import com.example.ppim.data.agora.CallForegroundService_MembersInjector;
import com.example.ppim.data.agora.CallForegroundSession;
import com.example.ppim.data.call.CallTerminationBus;
import com.example.ppim.data.call.IncomingCallCoordinator;
import com.example.ppim.data.call.IncomingCallNotification;
import com.example.ppim.data.local.AccountManager;
import com.example.ppim.data.local.ConfigManager;
import com.example.ppim.data.local.DatabaseProvider;
import com.example.ppim.data.local.PrivacyConsentManager;
import com.example.ppim.data.local.SystemNoticeManager;
import com.example.ppim.data.local.ThemeManager;
import com.example.ppim.data.remote.AuthInterceptor;
import com.example.ppim.data.remote.DynamicRetrofitFactory;
import com.example.ppim.data.remote.OssUploader;
import com.example.ppim.data.remote.PublicApiService;
import com.example.ppim.data.remote.RouteFailureInterceptor;
import com.example.ppim.data.remote.RouteSwitchManager;
import com.example.ppim.data.remote.encryption.EncryptionInterceptor;
import com.example.ppim.data.remote.encryption.SessionCipher;
import com.example.ppim.data.remote.encryption.SessionRetryInterceptor;
import com.example.ppim.data.remote.ws.ManualVersionCheckBus;
import com.example.ppim.data.remote.ws.WsManager;
import com.example.ppim.data.repository.AuthRepository;
import com.example.ppim.data.repository.BugReportRepository;
import com.example.ppim.data.repository.CallRepository;
import com.example.ppim.data.repository.ChatRepository;
import com.example.ppim.data.repository.DefaultProfileRepository;
import com.example.ppim.data.repository.DynamicPostRepository;
import com.example.ppim.data.repository.FavoriteRepository;
import com.example.ppim.data.repository.FileRepository;
import com.example.ppim.data.repository.FriendRepository;
import com.example.ppim.data.repository.GroupRepository;
import com.example.ppim.data.repository.PreLoginFeedbackRepository;
import com.example.ppim.data.repository.PublicConfigRepository;
import com.example.ppim.data.repository.SecurityRepository;
import com.example.ppim.data.repository.StorageRepository;
import com.example.ppim.data.repository.UserRepository;
import com.example.ppim.di.CoroutineScopeModule_ProvideApplicationScopeFactory;
import com.example.ppim.di.NetworkModule_ProvideAuthInterceptorFactory;
import com.example.ppim.di.NetworkModule_ProvideDynamicRetrofitFactoryFactory;
import com.example.ppim.di.NetworkModule_ProvideGsonFactory;
import com.example.ppim.di.NetworkModule_ProvideLoggingInterceptorFactory;
import com.example.ppim.di.NetworkModule_ProvideOkHttpClientFactory;
import com.example.ppim.di.NetworkModule_ProvidePublicApiRetrofitFactory;
import com.example.ppim.di.NetworkModule_ProvidePublicApiServiceFactory;
import com.example.ppim.di.NetworkModule_ProvideRouteOkHttpClientFactory;
import com.example.ppim.di.NetworkModule_ProvideWsTicketOkHttpClientFactory;
import com.example.ppim.push.JPushInitializer;
import com.example.ppim.ui.call.IncomingCallActivity;
import com.example.ppim.ui.call.IncomingCallActivity_MembersInjector;
import com.example.ppim.ui.viewmodel.AboutViewModel;
import com.example.ppim.ui.viewmodel.AboutViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.AuthViewModel;
import com.example.ppim.ui.viewmodel.AuthViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.BugReportViewModel;
import com.example.ppim.ui.viewmodel.BugReportViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.CallViewModel;
import com.example.ppim.ui.viewmodel.CallViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.ChatDetailViewModel;
import com.example.ppim.ui.viewmodel.ChatDetailViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.ChatViewModel;
import com.example.ppim.ui.viewmodel.ChatViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.DynamicPostViewModel;
import com.example.ppim.ui.viewmodel.DynamicPostViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.FavoriteViewModel;
import com.example.ppim.ui.viewmodel.FavoriteViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.FriendViewModel;
import com.example.ppim.ui.viewmodel.FriendViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.GroupViewModel;
import com.example.ppim.ui.viewmodel.GroupViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.InConvSearchViewModel;
import com.example.ppim.ui.viewmodel.InConvSearchViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.IncomingCallViewModel;
import com.example.ppim.ui.viewmodel.IncomingCallViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.MainViewModel;
import com.example.ppim.ui.viewmodel.MainViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.MessageDetailViewModel;
import com.example.ppim.ui.viewmodel.MessageDetailViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.MyQrCodeViewModel;
import com.example.ppim.ui.viewmodel.MyQrCodeViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.NetworkStatusViewModel;
import com.example.ppim.ui.viewmodel.NetworkStatusViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.PreLoginFeedbackViewModel;
import com.example.ppim.ui.viewmodel.PreLoginFeedbackViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.ProfileViewModel;
import com.example.ppim.ui.viewmodel.ProfileViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.QrScannerViewModel;
import com.example.ppim.ui.viewmodel.QrScannerViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.ReportDialogViewModel;
import com.example.ppim.ui.viewmodel.ReportDialogViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.SettingsViewModel;
import com.example.ppim.ui.viewmodel.SettingsViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.StorageViewModel;
import com.example.ppim.ui.viewmodel.StorageViewModel_HiltModules;
import com.example.ppim.ui.viewmodel.UserProfileViewModel;
import com.example.ppim.ui.viewmodel.UserProfileViewModel_HiltModules;
import com.example.ppim.util.ActiveConversationTracker;
import com.example.ppim.util.AppLifecycleObserver;
import com.example.ppim.util.NetworkMonitor;
import com.example.ppim.util.NotificationHelper;
import com.example.ppim.util.crash.BuglyDiagnosticsPreference;
import com.example.ppim.util.crash.BuglyInitializer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/**
 * Holds the root component implementation and every child component and builder as nested types;
 * the outer class itself offers only the static builder() entry point.
 */
public final class DaggerIMApplication_HiltComponents_SingletonC {
  /**
   * Private and empty, so the outer type is never instantiated; components are obtained through
   * builder() alone.
   */
  private DaggerIMApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a new Builder on each call. Every Builder that is built yields an independent root
   * graph, so two builds would hold two AccountManager, SessionCipher and WsManager instances
   * rather than sharing one.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the single required input, the ApplicationContextModule, from which every binding
   * here that takes an Android Context obtains it.
   */
  public static final class Builder {
    /**
     * Stays null until applicationContextModule(...) is called; build() refuses to proceed while
     * it is still null.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws a NullPointerException on null, so the field can only be
     * unset if this method was never called; calling it a second time simply replaces the earlier
     * module.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * checkBuilderRequirement throws IllegalStateException naming ApplicationContextModule when it
     * was never supplied. Otherwise a new SingletonCImpl is returned whose constructor has
     * assigned every provider field, so the component is usable at once yet has constructed no
     * application object.
     */
    public IMApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Root-scope component: one memoized provider per application-wide type, the accessor methods
   * the application reads, and builders for the retained-activity and service child components.
   * Child components keep a reference to this object and read its provider fields directly when
   * they construct something.
   */
  private static final class SingletonCImpl extends IMApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * Self reference handed to every SwitchingProvider and child builder so they can reach the
     * provider fields below at the moment get() runs.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * Each provider field from here on is assigned once, in initialize(), and is null before that.
     * A SwitchingProvider reads these fields when its get() runs, not when it is created, which is
     * why the assignment order in initialize() need not follow the dependency order.
     */
    private Provider<SessionCipher> sessionCipherProvider;

    private Provider<NotificationHelper> notificationHelperProvider;

    private Provider<AccountManager> accountManagerProvider;

    private Provider<Gson> provideGsonProvider;

    private Provider<HttpLoggingInterceptor> provideLoggingInterceptorProvider;

    private Provider<AuthInterceptor> provideAuthInterceptorProvider;

    /**
     * Holds a DelegateFactory rather than a DoubleCheck directly; its get() throws until the
     * delegate is set near the end of the network block in initialize().
     */
    private Provider<DynamicRetrofitFactory> provideDynamicRetrofitFactoryProvider;

    private Provider<SessionRetryInterceptor> sessionRetryInterceptorProvider;

    private Provider<EncryptionInterceptor> encryptionInterceptorProvider;

    private Provider<RouteSwitchManager> routeSwitchManagerProvider;

    /**
     * Three separate OkHttpClient providers (ids 7, 13 and 21) are memoized independently, so up
     * to three client instances exist. All three are built from the same logging, auth,
     * session-retry and encryption interceptor objects, but each gets its own
     * RouteFailureInterceptor.
     */
    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<OkHttpClient> provideWsTicketOkHttpClientProvider;

    /**
     * One NetworkStatusSignals object is handed to WsManager, ChatRepository and
     * AppStatusObserver, so all three hold the same instance.
     */
    private Provider<NetworkStatusSignals> networkStatusSignalsProvider;

    private Provider<WsManager> wsManagerProvider;

    private Provider<PrivacyConsentManager> privacyConsentManagerProvider;

    private Provider<JPushInitializer> jPushInitializerProvider;

    private Provider<AppLifecycleObserver> appLifecycleObserverProvider;

    private Provider<IncomingCallNotification> incomingCallNotificationProvider;

    /**
     * Read only by the public-API Retrofit binding (id 20), which in turn feeds PublicApiService
     * (id 19); nothing else uses this client directly.
     */
    private Provider<OkHttpClient> provideRouteOkHttpClientProvider;

    private Provider<Retrofit> providePublicApiRetrofitProvider;

    private Provider<PublicApiService> providePublicApiServiceProvider;

    private Provider<CoroutineScope> provideApplicationScopeProvider;

    private Provider<BugReportRepository> bugReportRepositoryProvider;

    private Provider<BuglyDiagnosticsPreference> buglyDiagnosticsPreferenceProvider;

    private Provider<BuglyInitializer> buglyInitializerProvider;

    private Provider<IncomingCallCoordinator> incomingCallCoordinatorProvider;

    private Provider<CallRepository> callRepositoryProvider;

    /**
     * The same CallForegroundSession reaches MainActivity, IncomingCallActivity, the call
     * foreground service, IncomingCallCoordinator and CallViewModel, so all of them work on one
     * shared object.
     */
    private Provider<CallForegroundSession> callForegroundSessionProvider;

    private Provider<CallTerminationBus> callTerminationBusProvider;

    private Provider<ThemeManager> themeManagerProvider;

    private Provider<ConfigManager> configManagerProvider;

    private Provider<DatabaseProvider> databaseProvider;

    private Provider<PublicConfigRepository> publicConfigRepositoryProvider;

    private Provider<AuthRepository> authRepositoryProvider;

    private Provider<ActiveConversationTracker> activeConversationTrackerProvider;

    private Provider<SystemNoticeManager> systemNoticeManagerProvider;

    private Provider<ChatRepository> chatRepositoryProvider;

    private Provider<ManualVersionCheckBus> manualVersionCheckBusProvider;

    private Provider<SecurityRepository> securityRepositoryProvider;

    /**
     * CallViewModel and the call foreground service both receive this one CallEngine instance, so
     * they operate on the same engine.
     */
    private Provider<CallEngine> callEngineProvider;

    private Provider<OssUploader> ossUploaderProvider;

    private Provider<FileRepository> fileRepositoryProvider;

    private Provider<GroupRepository> groupRepositoryProvider;

    private Provider<FavoriteRepository> favoriteRepositoryProvider;

    private Provider<DynamicPostRepository> dynamicPostRepositoryProvider;

    private Provider<FriendRepository> friendRepositoryProvider;

    private Provider<UserRepository> userRepositoryProvider;

    private Provider<NetworkMonitor> networkMonitorProvider;

    private Provider<AppStatusObserver> appStatusObserverProvider;

    private Provider<PreLoginFeedbackRepository> preLoginFeedbackRepositoryProvider;

    private Provider<StorageRepository> storageRepositoryProvider;

    private Provider<DefaultProfileRepository> defaultProfileRepositoryProvider;

    /**
     * Stores the module before initialize() because many SwitchingProvider cases read
     * singletonCImpl.applicationContextModule to get a Context. initialize() only wires providers
     * and constructs no application object, so the constructor stays cheap.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);

    }

    /**
     * Not memoized: each call builds a new RouteFailureInterceptor around the single
     * RouteSwitchManager. It runs once per client construction (ids 7, 13 and 21), so each client
     * holds its own interceptor while all of them wrap the same manager.
     */
    private RouteFailureInterceptor routeFailureInterceptor() {
      return new RouteFailureInterceptor(routeSwitchManagerProvider.get());
    }

    /**
     * Wraps SwitchingProvider ids in DoubleCheck so the first get() constructs and later calls
     * return that same object. No get() runs here, so the only ordering rule is the cycle: the
     * DelegateFactory must get its delegate before initialize() returns, because any later request
     * for WsManager, a client or most repositories reads it.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Ids are the case numbers in SwitchingProvider.get(). An id with no case throws
      // AssertionError on its first get(), so adding a binding needs both a field assignment here
      // and a matching case there.
      this.sessionCipherProvider = DoubleCheck.provider(new SwitchingProvider<SessionCipher>(singletonCImpl, 2));
      this.notificationHelperProvider = DoubleCheck.provider(new SwitchingProvider<NotificationHelper>(singletonCImpl, 3));
      this.accountManagerProvider = DoubleCheck.provider(new SwitchingProvider<AccountManager>(singletonCImpl, 1));
      this.provideGsonProvider = DoubleCheck.provider(new SwitchingProvider<Gson>(singletonCImpl, 5));
      this.provideLoggingInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<HttpLoggingInterceptor>(singletonCImpl, 8));
      this.provideAuthInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<AuthInterceptor>(singletonCImpl, 9));
      // The retrofit factory and the interceptors depend on each other, so it is bound through a delegate.
      this.provideDynamicRetrofitFactoryProvider = new DelegateFactory<>();
      // SessionRetryInterceptor (id 10) receives the retrofit factory as a Provider instead of an
      // instance. That lets client 7, which contains this interceptor, be built before the factory
      // exists; the chain 6 needs 7 needs 10 would otherwise lead straight back to 6.
      this.sessionRetryInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<SessionRetryInterceptor>(singletonCImpl, 10));
      this.encryptionInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<EncryptionInterceptor>(singletonCImpl, 11));
      this.routeSwitchManagerProvider = DoubleCheck.provider(new SwitchingProvider<RouteSwitchManager>(singletonCImpl, 12));
      // The main client (id 7) is requested only from the retrofit factory's case, so it is built
      // together with the factory on first use.
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 7));
      this.provideWsTicketOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 13));
      // Closes the cycle: from here on the DelegateFactory forwards to a memoized provider of id
      // 6, so every reader of provideDynamicRetrofitFactoryProvider, including the Provider held
      // inside SessionRetryInterceptor, gets the single DynamicRetrofitFactory. setDelegate throws
      // if a delegate is already present, so this line must run exactly once.
      DelegateFactory.setDelegate(provideDynamicRetrofitFactoryProvider, DoubleCheck.provider(new SwitchingProvider<DynamicRetrofitFactory>(singletonCImpl, 6)));
      this.networkStatusSignalsProvider = DoubleCheck.provider(new SwitchingProvider<NetworkStatusSignals>(singletonCImpl, 14));
      // WsManager (id 4) takes the retrofit factory, Gson, the shared SessionCipher,
      // RouteSwitchManager and NetworkStatusSignals, so its first get() builds the factory,
      // clients 7 and 13 and all their interceptors if nothing has built them yet.
      this.wsManagerProvider = DoubleCheck.provider(new SwitchingProvider<WsManager>(singletonCImpl, 4));
      this.privacyConsentManagerProvider = DoubleCheck.provider(new SwitchingProvider<PrivacyConsentManager>(singletonCImpl, 16));
      this.jPushInitializerProvider = DoubleCheck.provider(new SwitchingProvider<JPushInitializer>(singletonCImpl, 15));
      // Receives id 0 but is assigned late; the position has no effect because dependencies are
      // resolved on first get(), after every field here holds its provider.
      this.appLifecycleObserverProvider = DoubleCheck.provider(new SwitchingProvider<AppLifecycleObserver>(singletonCImpl, 0));
      this.incomingCallNotificationProvider = DoubleCheck.provider(new SwitchingProvider<IncomingCallNotification>(singletonCImpl, 17));
      // The public-API providers chain 19 to 20 to 21, so the first request for PublicApiService
      // builds the route client and its Retrofit, which in turn pulls in the shared interceptors
      // and AccountManager.
      this.provideRouteOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 21));
      this.providePublicApiRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 20));
      this.providePublicApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<PublicApiService>(singletonCImpl, 19));
      this.provideApplicationScopeProvider = DoubleCheck.provider(new SwitchingProvider<CoroutineScope>(singletonCImpl, 22));
      // BugReportRepository (id 18) takes both the public-API service and the retrofit factory, so
      // its first get() builds all three clients.
      this.bugReportRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<BugReportRepository>(singletonCImpl, 18));
      this.buglyDiagnosticsPreferenceProvider = DoubleCheck.provider(new SwitchingProvider<BuglyDiagnosticsPreference>(singletonCImpl, 24));
      // BuglyInitializer (id 23) needs only PrivacyConsentManager, AccountManager and
      // BuglyDiagnosticsPreference, so building it constructs no network client.
      this.buglyInitializerProvider = DoubleCheck.provider(new SwitchingProvider<BuglyInitializer>(singletonCImpl, 23));
      this.callRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CallRepository>(singletonCImpl, 26));
      this.callForegroundSessionProvider = DoubleCheck.provider(new SwitchingProvider<CallForegroundSession>(singletonCImpl, 27));
      this.callTerminationBusProvider = DoubleCheck.provider(new SwitchingProvider<CallTerminationBus>(singletonCImpl, 28));
      // IncomingCallCoordinator (id 25) takes CallRepository, which takes the retrofit factory, so
      // its first get() also builds the HTTP stack along with the notification, foreground
      // session, termination bus and lifecycle observer objects.
      this.incomingCallCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<IncomingCallCoordinator>(singletonCImpl, 25));
      this.themeManagerProvider = DoubleCheck.provider(new SwitchingProvider<ThemeManager>(singletonCImpl, 29));
      this.configManagerProvider = DoubleCheck.provider(new SwitchingProvider<ConfigManager>(singletonCImpl, 30));
      this.databaseProvider = DoubleCheck.provider(new SwitchingProvider<DatabaseProvider>(singletonCImpl, 31));
      this.publicConfigRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PublicConfigRepository>(singletonCImpl, 32));
      this.authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 34));
      this.activeConversationTrackerProvider = DoubleCheck.provider(new SwitchingProvider<ActiveConversationTracker>(singletonCImpl, 35));
      this.systemNoticeManagerProvider = DoubleCheck.provider(new SwitchingProvider<SystemNoticeManager>(singletonCImpl, 36));
      // ChatRepository (id 33) is the widest root binding here, with twelve constructor arguments,
      // and its first get() builds AuthRepository and WsManager among them.
      this.chatRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatRepository>(singletonCImpl, 33));
      this.manualVersionCheckBusProvider = DoubleCheck.provider(new SwitchingProvider<ManualVersionCheckBus>(singletonCImpl, 37));
      this.securityRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SecurityRepository>(singletonCImpl, 38));
      this.callEngineProvider = DoubleCheck.provider(new SwitchingProvider<CallEngine>(singletonCImpl, 39));
      this.ossUploaderProvider = DoubleCheck.provider(new SwitchingProvider<OssUploader>(singletonCImpl, 41));
      this.fileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FileRepository>(singletonCImpl, 40));
      this.groupRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<GroupRepository>(singletonCImpl, 42));
      this.favoriteRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FavoriteRepository>(singletonCImpl, 43));
      this.dynamicPostRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DynamicPostRepository>(singletonCImpl, 44));
      this.friendRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FriendRepository>(singletonCImpl, 45));
      // UserRepository (id 46) receives ChatRepository, SecurityRepository and AuthRepository as
      // Lazy values, so building it constructs none of those three until one is first used.
      this.userRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UserRepository>(singletonCImpl, 46));
      this.networkMonitorProvider = DoubleCheck.provider(new SwitchingProvider<NetworkMonitor>(singletonCImpl, 47));
      this.appStatusObserverProvider = DoubleCheck.provider(new SwitchingProvider<AppStatusObserver>(singletonCImpl, 48));
      this.preLoginFeedbackRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PreLoginFeedbackRepository>(singletonCImpl, 49));
      this.storageRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<StorageRepository>(singletonCImpl, 50));
      // The highest root id is 51, giving 52 bindings numbered 0 to 51 that match the 52 provider
      // fields above.
      this.defaultProfileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DefaultProfileRepository>(singletonCImpl, 51));
    }

    /**
     * The body is empty, so the application instance receives no field values here; the
     * application-level objects are instead available through the accessor methods that follow.
     */
    @Override
    public void injectIMApplication(IMApplication iMApplication) {
    }

    /**
     * Returns an empty immutable set, so no Boolean value is contributed for this setting; nothing
     * can be added at runtime because ImmutableSet.of() cannot be modified.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * This and the following accessors hand out memoized root objects, so the first call builds
     * the object and its eager dependencies. For example, appLifecycleObserver() builds
     * AccountManager (with SessionCipher and NotificationHelper), PrivacyConsentManager and
     * JPushInitializer, but leaves WsManager behind a Lazy.
     */
    @Override
    public AppLifecycleObserver appLifecycleObserver() {
      return appLifecycleObserverProvider.get();
    }

    @Override
    public NotificationHelper notificationHelper() {
      return notificationHelperProvider.get();
    }

    @Override
    public JPushInitializer jPushInitializer() {
      return jPushInitializerProvider.get();
    }

    @Override
    public IncomingCallNotification incomingCallNotification() {
      return incomingCallNotificationProvider.get();
    }

    /**
     * The first call builds the public-API chain (ids 19 to 21), the retrofit factory with clients
     * 7 and 13, AccountManager and the application coroutine scope, since BugReportRepository
     * takes all of them directly.
     */
    @Override
    public BugReportRepository bugReportRepository() {
      return bugReportRepositoryProvider.get();
    }

    @Override
    public BuglyInitializer buglyInitializer() {
      return buglyInitializerProvider.get();
    }

    /**
     * If no network object has been requested yet, this first call constructs clients 7 and 13
     * through CallRepository, and AppLifecycleObserver and JPushInitializer through the
     * coordinator's lifecycle argument.
     */
    @Override
    public IncomingCallCoordinator incomingCallCoordinator() {
      return incomingCallCoordinatorProvider.get();
    }

    /**
     * Reads through the DelegateFactory, so it yields the same memoized factory that repositories,
     * WsManager and SessionRetryInterceptor see.
     */
    @Override
    public DynamicRetrofitFactory retrofitFactory() {
      return provideDynamicRetrofitFactoryProvider.get();
    }

    /**
     * Returns the one AccountManager that nearly every repository, interceptor and ViewModel here
     * also receives, so state kept in it is common to all of them.
     */
    @Override
    public AccountManager accountManager() {
      return accountManagerProvider.get();
    }

    /**
     * Returns a new builder on each call; the retained component it builds keeps only this root
     * reference, so every object it resolves from the root is the shared singleton.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * A new builder per call; every service component built from it draws its injected objects
     * from this root, so services share the root's singletons.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Maps an integer id to one construction expression, letting one class serve as provider for
     * all 52 root bindings. It does not memoize on its own, which is why initialize() wraps each
     * instance in DoubleCheck before storing it.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Fixed at construction and selects the switch case; the same id always yields the same
       * binding type.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * Each case constructs a new object and resolves its dependencies through the root's
       * providers at this moment. Arguments wrapped with DoubleCheck.lazy are not resolved now;
       * their first Lazy.get() builds or fetches the root singleton and later calls return it.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.example.ppim.util.AppLifecycleObserver 
          // WsManager is passed as a Lazy, so building AppLifecycleObserver does not build
          // WsManager or its HTTP stack; the first Lazy.get() does, and returns the same instance
          // other callers receive.
          return (T) new AppLifecycleObserver(singletonCImpl.accountManagerProvider.get(), DoubleCheck.lazy(singletonCImpl.wsManagerProvider), singletonCImpl.jPushInitializerProvider.get());

          case 1: // com.example.ppim.data.local.AccountManager 
          // AccountManager holds the same SessionCipher given to WsManager,
          // SessionRetryInterceptor and EncryptionInterceptor, so any state in the cipher is
          // shared across them.
          return (T) new AccountManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionCipherProvider.get(), singletonCImpl.notificationHelperProvider.get());

          case 2: // com.example.ppim.data.remote.encryption.SessionCipher 
          return (T) new SessionCipher();

          case 3: // com.example.ppim.util.NotificationHelper 
          return (T) new NotificationHelper(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 4: // com.example.ppim.data.remote.ws.WsManager 
          // Seven arguments, all root singletons, so WsManager shares its AccountManager, cipher
          // and route manager with the HTTP interceptors.
          return (T) new WsManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.accountManagerProvider.get(), singletonCImpl.provideGsonProvider.get(), singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.sessionCipherProvider.get(), singletonCImpl.routeSwitchManagerProvider.get(), singletonCImpl.networkStatusSignalsProvider.get());

          case 5: // com.google.gson.Gson 
          return (T) NetworkModule_ProvideGsonFactory.provideGson();

          case 6: // com.example.ppim.data.remote.DynamicRetrofitFactory 
          // Needs clients 7 and 13; on the factory's first get() both are built unless something
          // requested them earlier, and the factory keeps whichever instances the memoized
          // providers return.
          return (T) NetworkModule_ProvideDynamicRetrofitFactoryFactory.provideDynamicRetrofitFactory(singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideWsTicketOkHttpClientProvider.get());

          case 7: // okhttp3.OkHttpClient 
          // The logging, auth, session-retry and encryption interceptors are memoized and shared
          // with clients 13 and 21, while routeFailureInterceptor() creates a new interceptor for
          // this client only.
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(singletonCImpl.provideLoggingInterceptorProvider.get(), singletonCImpl.provideAuthInterceptorProvider.get(), singletonCImpl.sessionRetryInterceptorProvider.get(), singletonCImpl.encryptionInterceptorProvider.get(), singletonCImpl.routeFailureInterceptor());

          case 8: // okhttp3.logging.HttpLoggingInterceptor 
          return (T) NetworkModule_ProvideLoggingInterceptorFactory.provideLoggingInterceptor();

          case 9: // com.example.ppim.data.remote.AuthInterceptor 
          // AuthInterceptor takes AccountManager, so building any of the three clients also builds
          // AccountManager if it does not yet exist.
          return (T) NetworkModule_ProvideAuthInterceptorFactory.provideAuthInterceptor(singletonCImpl.accountManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 10: // com.example.ppim.data.remote.encryption.SessionRetryInterceptor 
          // The third argument is the DelegateFactory itself, not its result, so constructing this
          // interceptor never asks for DynamicRetrofitFactory; the factory is obtained only if the
          // interceptor later calls get(), by which time initialize() has set the delegate.
          return (T) new SessionRetryInterceptor(singletonCImpl.sessionCipherProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.provideDynamicRetrofitFactoryProvider, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 11: // com.example.ppim.data.remote.encryption.EncryptionInterceptor 
          // EncryptionInterceptor shares the single SessionCipher with AccountManager, WsManager
          // and SessionRetryInterceptor.
          return (T) new EncryptionInterceptor(singletonCImpl.sessionCipherProvider.get());

          case 12: // com.example.ppim.data.remote.RouteSwitchManager 
          return (T) new RouteSwitchManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 13: // okhttp3.OkHttpClient 
          // Same interceptor arguments as client 7, but a separately memoized client; only the
          // RouteFailureInterceptor differs in identity between the two.
          return (T) NetworkModule_ProvideWsTicketOkHttpClientFactory.provideWsTicketOkHttpClient(singletonCImpl.provideLoggingInterceptorProvider.get(), singletonCImpl.provideAuthInterceptorProvider.get(), singletonCImpl.sessionRetryInterceptorProvider.get(), singletonCImpl.encryptionInterceptorProvider.get(), singletonCImpl.routeFailureInterceptor());

          case 14: // com.example.ppim.data.NetworkStatusSignals 
          return (T) new NetworkStatusSignals();

          case 15: // com.example.ppim.push.JPushInitializer 
          // JPushInitializer takes PrivacyConsentManager, so the consent manager is always built
          // before it.
          return (T) new JPushInitializer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.privacyConsentManagerProvider.get());

          case 16: // com.example.ppim.data.local.PrivacyConsentManager 
          return (T) new PrivacyConsentManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 17: // com.example.ppim.data.call.IncomingCallNotification 
          return (T) new IncomingCallNotification(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 18: // com.example.ppim.data.repository.BugReportRepository 
          return (T) new BugReportRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.providePublicApiServiceProvider.get(), singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.provideApplicationScopeProvider.get());

          case 19: // com.example.ppim.data.remote.PublicApiService 
          return (T) NetworkModule_ProvidePublicApiServiceFactory.providePublicApiService(singletonCImpl.providePublicApiRetrofitProvider.get());

          case 20: // retrofit2.Retrofit 
          // Built on the route client (id 21), not on client 7, so the public-API service does not
          // go through DynamicRetrofitFactory, although its client still carries the shared
          // interceptor objects.
          return (T) NetworkModule_ProvidePublicApiRetrofitFactory.providePublicApiRetrofit(singletonCImpl.provideRouteOkHttpClientProvider.get());

          case 21: // okhttp3.OkHttpClient 
          // Third client with the same four shared interceptors and its own
          // RouteFailureInterceptor, so AccountManager and SessionCipher are reached from here
          // too.
          return (T) NetworkModule_ProvideRouteOkHttpClientFactory.provideRouteOkHttpClient(singletonCImpl.provideLoggingInterceptorProvider.get(), singletonCImpl.provideAuthInterceptorProvider.get(), singletonCImpl.sessionRetryInterceptorProvider.get(), singletonCImpl.encryptionInterceptorProvider.get(), singletonCImpl.routeFailureInterceptor());

          case 22: // kotlinx.coroutines.CoroutineScope 
          // One application CoroutineScope is shared by BugReportRepository,
          // IncomingCallCoordinator, UserRepository and CallViewModel, because this provider is
          // memoized.
          return (T) CoroutineScopeModule_ProvideApplicationScopeFactory.provideApplicationScope();

          case 23: // com.example.ppim.util.crash.BuglyInitializer 
          return (T) new BuglyInitializer(singletonCImpl.privacyConsentManagerProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.buglyDiagnosticsPreferenceProvider.get());

          case 24: // com.example.ppim.util.crash.BuglyDiagnosticsPreference 
          return (T) new BuglyDiagnosticsPreference(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 25: // com.example.ppim.data.call.IncomingCallCoordinator 
          // Seven arguments, including AppLifecycleObserver, so the coordinator and ChatRepository
          // hold the same lifecycle observer instance.
          return (T) new IncomingCallCoordinator(singletonCImpl.accountManagerProvider.get(), singletonCImpl.callRepositoryProvider.get(), singletonCImpl.incomingCallNotificationProvider.get(), singletonCImpl.callForegroundSessionProvider.get(), singletonCImpl.callTerminationBusProvider.get(), singletonCImpl.appLifecycleObserverProvider.get(), singletonCImpl.provideApplicationScopeProvider.get());

          case 26: // com.example.ppim.data.repository.CallRepository 
          // CallRepository needs the retrofit factory, so it is the point where call handling
          // first pulls in the HTTP stack.
          return (T) new CallRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 27: // com.example.ppim.data.agora.CallForegroundSession 
          // AccountManager is deferred through a Lazy, so CallForegroundSession can be built, for
          // example during MainActivity injection, without constructing AccountManager or its
          // cipher.
          return (T) new CallForegroundSession(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), DoubleCheck.lazy(singletonCImpl.accountManagerProvider));

          case 28: // com.example.ppim.data.call.CallTerminationBus 
          return (T) new CallTerminationBus();

          case 29: // com.example.ppim.data.local.ThemeManager 
          return (T) new ThemeManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 30: // com.example.ppim.data.local.ConfigManager 
          return (T) new ConfigManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 31: // com.example.ppim.data.local.DatabaseProvider 
          // DatabaseProvider takes AccountManager; ChatRepository, GroupRepository,
          // FriendRepository, UserRepository and StorageRepository all share this one database
          // provider.
          return (T) new DatabaseProvider(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.accountManagerProvider.get());

          case 32: // com.example.ppim.data.repository.PublicConfigRepository 
          // PublicConfigRepository uses the public-API service (route client chain) together with
          // ConfigManager, not the retrofit factory.
          return (T) new PublicConfigRepository(singletonCImpl.providePublicApiServiceProvider.get(), singletonCImpl.configManagerProvider.get());

          case 33: // com.example.ppim.data.repository.ChatRepository 
          // Twelve arguments; among them AuthRepository, which itself needs WsManager, so the
          // first ChatRepository builds the socket manager and the full HTTP stack if they are
          // absent.
          return (T) new ChatRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.databaseProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideGsonProvider.get(), singletonCImpl.notificationHelperProvider.get(), singletonCImpl.appLifecycleObserverProvider.get(), singletonCImpl.activeConversationTrackerProvider.get(), singletonCImpl.configManagerProvider.get(), singletonCImpl.networkStatusSignalsProvider.get(), singletonCImpl.systemNoticeManagerProvider.get());

          case 34: // com.example.ppim.data.repository.AuthRepository 
          // AuthRepository takes WsManager eagerly, so any holder of AuthRepository implies a
          // built WsManager.
          return (T) new AuthRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.wsManagerProvider.get());

          case 35: // com.example.ppim.util.ActiveConversationTracker 
          return (T) new ActiveConversationTracker();

          case 36: // com.example.ppim.data.local.SystemNoticeManager 
          // SystemNoticeManager takes AccountManager; ChatRepository receives this instance and
          // MainActivity a Lazy of it.
          return (T) new SystemNoticeManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.accountManagerProvider.get());

          case 37: // com.example.ppim.data.remote.ws.ManualVersionCheckBus 
          return (T) new ManualVersionCheckBus();

          case 38: // com.example.ppim.data.repository.SecurityRepository 
          return (T) new SecurityRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 39: // com.example.ppim.data.agora.CallEngine 
          return (T) new CallEngine(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 40: // com.example.ppim.data.repository.FileRepository 
          // FileRepository combines the retrofit factory with OssUploader and ConfigManager;
          // ChatViewModel, DynamicPostViewModel, GroupViewModel and ProfileViewModel share it.
          return (T) new FileRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.ossUploaderProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.configManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 41: // com.example.ppim.data.remote.OssUploader 
          return (T) new OssUploader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 42: // com.example.ppim.data.repository.GroupRepository 
          return (T) new GroupRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.databaseProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 43: // com.example.ppim.data.repository.FavoriteRepository 
          return (T) new FavoriteRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 44: // com.example.ppim.data.repository.DynamicPostRepository 
          return (T) new DynamicPostRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get());

          case 45: // com.example.ppim.data.repository.FriendRepository 
          return (T) new FriendRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.databaseProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 46: // com.example.ppim.data.repository.UserRepository 
          // The three Lazy arguments are memoized root singletons, so each Lazy.get() returns the
          // same repository other callers hold rather than a new one.
          return (T) new UserRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.databaseProvider.get(), singletonCImpl.wsManagerProvider.get(), DoubleCheck.lazy(singletonCImpl.chatRepositoryProvider), DoubleCheck.lazy(singletonCImpl.securityRepositoryProvider), DoubleCheck.lazy(singletonCImpl.authRepositoryProvider), singletonCImpl.provideApplicationScopeProvider.get());

          case 47: // com.example.ppim.util.NetworkMonitor 
          return (T) new NetworkMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 48: // com.example.ppim.data.AppStatusObserver 
          // AppStatusObserver combines NetworkStatusSignals, AccountManager, AppLifecycleObserver
          // and NetworkMonitor, so NetworkStatusViewModel sees the same signals object WsManager
          // and ChatRepository hold.
          return (T) new AppStatusObserver(singletonCImpl.networkStatusSignalsProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.appLifecycleObserverProvider.get(), singletonCImpl.networkMonitorProvider.get());

          case 49: // com.example.ppim.data.repository.PreLoginFeedbackRepository 
          // Uses only the context and the public-API service, so no AccountManager-dependent
          // repository is built for this binding.
          return (T) new PreLoginFeedbackRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.providePublicApiServiceProvider.get());

          case 50: // com.example.ppim.data.repository.StorageRepository 
          return (T) new StorageRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.databaseProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 51: // com.example.ppim.data.repository.DefaultProfileRepository 
          return (T) new DefaultProfileRepository(singletonCImpl.provideDynamicRetrofitFactoryProvider.get());

          // An id outside 0 to 51 fails with AssertionError carrying that id instead of returning
          // null.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builds the retained-activity component; one SavedStateHandleHolder is required before build().
   */
  private static final class ActivityRetainedCBuilder implements IMApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    /**
     * Rejects null with NullPointerException; a second call replaces the earlier holder.
     */
    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    /**
     * Throws IllegalStateException when no holder was set; otherwise returns a new retained
     * component linked to the root.
     */
    @Override
    public IMApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Component tied to an activity's retained lifetime; it owns only the ActivityRetainedLifecycle
   * and hands its own reference, with the root, to activity and ViewModel builders.
   */
  private static final class ActivityRetainedCImpl extends IMApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    /**
     * The holder must be non-null because the builder checked it; initialize() receives it and
     * sets up the lifecycle provider.
     */
    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;
      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Memoized, so repeated calls to getActivityRetainedLifecycle() on this component return one
      // lifecycle object, while another retained component gets its own.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    /**
     * Each call returns a new builder bound to this retained component, so every activity
     * component made from it shares the same retained parent.
     */
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Local provider for the retained component's single binding; id 0 is its only valid value.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Returns whatever the lifecycle module supplies; memoization comes from the DoubleCheck
          // wrapper in initialize().
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Any id other than 0 fails with AssertionError.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builds a per-activity component; an Activity must be supplied before build().
   */
  private static final class ActivityCBuilder implements IMApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activityParam) {
      // checkNotNull throws on a null activity, so an unset field can only mean the setter was
      // never called.
      this.activity = Preconditions.checkNotNull(activityParam);
      return this;
    }

    @Override
    public IMApplication_HiltComponents.ActivityC build() {
      // IllegalStateException when the activity is missing; otherwise a new activity component
      // tied to both parents.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Per-activity component that injects the two activity types it knows and serves ViewModel keys
   * and builders. It keeps no memoized objects of its own, so every object it injects comes from
   * the root.
   */
  private static final class ActivityCImpl extends IMApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * Forwards to the private helper that sets MainActivity's fields; the helper's return value is
     * dropped here.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    /**
     * Same forwarding for IncomingCallActivity, which receives only the foreground session.
     */
    @Override
    public void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity) {
      injectIncomingCallActivity2(incomingCallActivity);
    }

    /**
     * Creates a new factory-factory on each call from the ViewModel key map and a fresh
     * ViewModelCBuilder bound to this activity's retained component, so ViewModels built through
     * it see the same root singletons.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Builds a new 23-entry map on every call; LazyClassKeyMap stores class names as strings and
     * converts a Class key with getName() at lookup, so a class is matched only if its name equals
     * the string exactly.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Guava's ImmutableMap.Builder.build() throws IllegalArgumentException on a duplicate key,
      // so registering a ViewModel twice fails here; the expected size of 23 is a capacity hint
      // matching the 23 put calls.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(23).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_AboutViewModel, AboutViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_AuthViewModel, AuthViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_BugReportViewModel, BugReportViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_CallViewModel, CallViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_ChatDetailViewModel, ChatDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_ChatViewModel, ChatViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_DynamicPostViewModel, DynamicPostViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_FavoriteViewModel, FavoriteViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_FriendViewModel, FriendViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_GroupViewModel, GroupViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_InConvSearchViewModel, InConvSearchViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_IncomingCallViewModel, IncomingCallViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_MainViewModel, MainViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_MessageDetailViewModel, MessageDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_MyQrCodeViewModel, MyQrCodeViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_NetworkStatusViewModel, NetworkStatusViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_PreLoginFeedbackViewModel, PreLoginFeedbackViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_ProfileViewModel, ProfileViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_QrScannerViewModel, QrScannerViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_ReportDialogViewModel, ReportDialogViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_SettingsViewModel, SettingsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_StorageViewModel, StorageViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_UserProfileViewModel, UserProfileViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * A new ViewModel builder per call, bound to the retained parent rather than to this activity
     * component.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Each fragment component made from this builder keeps the root, retained and activity
     * parents, so fragments resolve through the same activity.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Views attached directly to the activity get a component with the same three parents.
     */
    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Only CallForegroundSession and PrivacyConsentManager are resolved eagerly; the other eight
     * fields receive Lazy wrappers, so injecting MainActivity constructs no HTTP client, database
     * or repository until one of those Lazy values is first read.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      // Eager, but cheap: CallForegroundSession defers AccountManager behind its own Lazy, so this
      // builds only the session.
      MainActivity_MembersInjector.injectCallForegroundSession(instance, singletonCImpl.callForegroundSessionProvider.get());
      // Wraps the memoized provider, so the activity's later Lazy.get() returns the same
      // AccountManager every other consumer holds.
      MainActivity_MembersInjector.injectAccountManagerLazy(instance, DoubleCheck.lazy(singletonCImpl.accountManagerProvider));
      MainActivity_MembersInjector.injectThemeManagerLazy(instance, DoubleCheck.lazy(singletonCImpl.themeManagerProvider));
      MainActivity_MembersInjector.injectConfigManagerLazy(instance, DoubleCheck.lazy(singletonCImpl.configManagerProvider));
      MainActivity_MembersInjector.injectDatabaseProviderLazy(instance, DoubleCheck.lazy(singletonCImpl.databaseProvider));
      MainActivity_MembersInjector.injectPublicConfigRepositoryLazy(instance, DoubleCheck.lazy(singletonCImpl.publicConfigRepositoryProvider));
      MainActivity_MembersInjector.injectWsManagerLazy(instance, DoubleCheck.lazy(singletonCImpl.wsManagerProvider));
      // Reading this Lazy is the costliest of the set, since ChatRepository's first construction
      // pulls in WsManager, AuthRepository, DatabaseProvider and the HTTP stack.
      MainActivity_MembersInjector.injectChatRepositoryLazy(instance, DoubleCheck.lazy(singletonCImpl.chatRepositoryProvider));
      MainActivity_MembersInjector.injectManualVersionCheckBusLazy(instance, DoubleCheck.lazy(singletonCImpl.manualVersionCheckBusProvider));
      MainActivity_MembersInjector.injectSystemNoticeManagerLazy(instance, DoubleCheck.lazy(singletonCImpl.systemNoticeManagerProvider));
      // Eager: PrivacyConsentManager is built during injection if nothing built it before.
      MainActivity_MembersInjector.injectPrivacyConsentManager(instance, singletonCImpl.privacyConsentManagerProvider.get());
      return instance;
    }

    /**
     * Injects the shared CallForegroundSession, the same instance MainActivity, the call service
     * and CallViewModel receive.
     */
    private IncomingCallActivity injectIncomingCallActivity2(IncomingCallActivity instance) {
      IncomingCallActivity_MembersInjector.injectForegroundSession(instance, singletonCImpl.callForegroundSessionProvider.get());
      return instance;
    }

    /**
     * Supplies the string keys for the ViewModel key map. Each string must equal the binary name
     * of its class, because LazyClassKeyMap matches Class keys by getName() at lookup.
     */
    private static final class LazyClassKeyProvider {
      static String com_example_ppim_ui_viewmodel_AboutViewModel = "com.example.ppim.ui.viewmodel.AboutViewModel";
      static String com_example_ppim_ui_viewmodel_AuthViewModel = "com.example.ppim.ui.viewmodel.AuthViewModel";
      static String com_example_ppim_ui_viewmodel_BugReportViewModel = "com.example.ppim.ui.viewmodel.BugReportViewModel";
      static String com_example_ppim_ui_viewmodel_CallViewModel = "com.example.ppim.ui.viewmodel.CallViewModel";
      static String com_example_ppim_ui_viewmodel_ChatDetailViewModel = "com.example.ppim.ui.viewmodel.ChatDetailViewModel";
      static String com_example_ppim_ui_viewmodel_ChatViewModel = "com.example.ppim.ui.viewmodel.ChatViewModel";
      static String com_example_ppim_ui_viewmodel_DynamicPostViewModel = "com.example.ppim.ui.viewmodel.DynamicPostViewModel";
      static String com_example_ppim_ui_viewmodel_FavoriteViewModel = "com.example.ppim.ui.viewmodel.FavoriteViewModel";
      static String com_example_ppim_ui_viewmodel_FriendViewModel = "com.example.ppim.ui.viewmodel.FriendViewModel";
      static String com_example_ppim_ui_viewmodel_GroupViewModel = "com.example.ppim.ui.viewmodel.GroupViewModel";
      static String com_example_ppim_ui_viewmodel_InConvSearchViewModel = "com.example.ppim.ui.viewmodel.InConvSearchViewModel";
      static String com_example_ppim_ui_viewmodel_IncomingCallViewModel = "com.example.ppim.ui.viewmodel.IncomingCallViewModel";
      static String com_example_ppim_ui_viewmodel_MainViewModel = "com.example.ppim.ui.viewmodel.MainViewModel";
      static String com_example_ppim_ui_viewmodel_MessageDetailViewModel = "com.example.ppim.ui.viewmodel.MessageDetailViewModel";
      static String com_example_ppim_ui_viewmodel_MyQrCodeViewModel = "com.example.ppim.ui.viewmodel.MyQrCodeViewModel";
      static String com_example_ppim_ui_viewmodel_NetworkStatusViewModel = "com.example.ppim.ui.viewmodel.NetworkStatusViewModel";
      static String com_example_ppim_ui_viewmodel_PreLoginFeedbackViewModel = "com.example.ppim.ui.viewmodel.PreLoginFeedbackViewModel";
      static String com_example_ppim_ui_viewmodel_ProfileViewModel = "com.example.ppim.ui.viewmodel.ProfileViewModel";
      static String com_example_ppim_ui_viewmodel_QrScannerViewModel = "com.example.ppim.ui.viewmodel.QrScannerViewModel";
      static String com_example_ppim_ui_viewmodel_ReportDialogViewModel = "com.example.ppim.ui.viewmodel.ReportDialogViewModel";
      static String com_example_ppim_ui_viewmodel_SettingsViewModel = "com.example.ppim.ui.viewmodel.SettingsViewModel";
      static String com_example_ppim_ui_viewmodel_StorageViewModel = "com.example.ppim.ui.viewmodel.StorageViewModel";
      static String com_example_ppim_ui_viewmodel_UserProfileViewModel = "com.example.ppim.ui.viewmodel.UserProfileViewModel";

      /**
       * These typed fields declare a reference to each ViewModel class whose name appears as a
       * string above; the code here neither assigns nor reads them.
       */
      AboutViewModel com_example_ppim_ui_viewmodel_AboutViewModel2;
      AuthViewModel com_example_ppim_ui_viewmodel_AuthViewModel2;
      BugReportViewModel com_example_ppim_ui_viewmodel_BugReportViewModel2;
      CallViewModel com_example_ppim_ui_viewmodel_CallViewModel2;
      ChatDetailViewModel com_example_ppim_ui_viewmodel_ChatDetailViewModel2;
      ChatViewModel com_example_ppim_ui_viewmodel_ChatViewModel2;
      DynamicPostViewModel com_example_ppim_ui_viewmodel_DynamicPostViewModel2;
      FavoriteViewModel com_example_ppim_ui_viewmodel_FavoriteViewModel2;
      FriendViewModel com_example_ppim_ui_viewmodel_FriendViewModel2;
      GroupViewModel com_example_ppim_ui_viewmodel_GroupViewModel2;
      InConvSearchViewModel com_example_ppim_ui_viewmodel_InConvSearchViewModel2;
      IncomingCallViewModel com_example_ppim_ui_viewmodel_IncomingCallViewModel2;
      MainViewModel com_example_ppim_ui_viewmodel_MainViewModel2;
      MessageDetailViewModel com_example_ppim_ui_viewmodel_MessageDetailViewModel2;
      MyQrCodeViewModel com_example_ppim_ui_viewmodel_MyQrCodeViewModel2;
      NetworkStatusViewModel com_example_ppim_ui_viewmodel_NetworkStatusViewModel2;
      PreLoginFeedbackViewModel com_example_ppim_ui_viewmodel_PreLoginFeedbackViewModel2;
      ProfileViewModel com_example_ppim_ui_viewmodel_ProfileViewModel2;
      QrScannerViewModel com_example_ppim_ui_viewmodel_QrScannerViewModel2;
      ReportDialogViewModel com_example_ppim_ui_viewmodel_ReportDialogViewModel2;
      SettingsViewModel com_example_ppim_ui_viewmodel_SettingsViewModel2;
      StorageViewModel com_example_ppim_ui_viewmodel_StorageViewModel2;
      UserProfileViewModel com_example_ppim_ui_viewmodel_UserProfileViewModel2;
    }
  }

  /**
   * Builds a fragment component under an existing activity component; a Fragment must be supplied
   * first.
   */
  private static final class FragmentCBuilder implements IMApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragmentParam) {
      // Null is rejected at once with NullPointerException.
      this.fragment = Preconditions.checkNotNull(fragmentParam);
      return this;
    }

    @Override
    public IMApplication_HiltComponents.FragmentC build() {
      // IllegalStateException when no fragment was set; otherwise a new fragment component
      // carrying all three parents.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Fragment component with no bindings of its own; ViewModel factory requests go to the activity
   * and views inside the fragment get a further child component.
   */
  private static final class FragmentCImpl extends IMApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Delegates to the activity component, so a fragment uses the same 23 ViewModel keys and a
     * builder tied to the same retained parent, built fresh per call.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Each call returns a new builder carrying this fragment component, so views created under
      // the fragment keep all four parents.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Builds the per-ViewModel component; both a SavedStateHandle and a ViewModelLifecycle are
   * required, and the handle becomes the one passed to that ViewModel.
   */
  private static final class ViewModelCBuilder implements IMApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // Rejects null; the handle given here is the one ViewModels with a SavedStateHandle argument
      // receive.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      // Rejects null; a second call replaces the earlier value.
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public IMApplication_HiltComponents.ViewModelC build() {
      // Both requirements are checked in turn, so a missing handle is reported before a missing
      // lifecycle; either one stops build() with IllegalStateException.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builds a view component for a view inside a fragment, keeping all four parent components.
   */
  private static final class ViewWithFragmentCBuilder implements IMApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // Null is rejected immediately.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public IMApplication_HiltComponents.ViewWithFragmentC build() {
      // IllegalStateException if no view was given; otherwise a new component with every parent
      // attached.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builds a view component for a view attached directly to an activity.
   */
  private static final class ViewCBuilder implements IMApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      // Null is rejected immediately.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public IMApplication_HiltComponents.ViewC build() {
      // IllegalStateException if no view was given.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Per-ViewModel component: holds one SavedStateHandle and 23 providers, and exposes them as the
   * class-keyed map the ViewModel factory looks up.
   */
  private static final class ViewModelCImpl extends IMApplication_HiltComponents.ViewModelC {
    /**
     * Belongs to this component alone; ViewModel cases 4, 10, 13 and 22 read it, so each of those
     * ViewModels gets the handle supplied for its own creation.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * Like the root providers, these fields are assigned once in initialize() and null before it.
     */
    private Provider<AboutViewModel> aboutViewModelProvider;

    private Provider<AuthViewModel> authViewModelProvider;

    private Provider<BugReportViewModel> bugReportViewModelProvider;

    private Provider<CallViewModel> callViewModelProvider;

    private Provider<ChatDetailViewModel> chatDetailViewModelProvider;

    private Provider<ChatViewModel> chatViewModelProvider;

    private Provider<DynamicPostViewModel> dynamicPostViewModelProvider;

    private Provider<FavoriteViewModel> favoriteViewModelProvider;

    private Provider<FriendViewModel> friendViewModelProvider;

    private Provider<GroupViewModel> groupViewModelProvider;

    private Provider<InConvSearchViewModel> inConvSearchViewModelProvider;

    private Provider<IncomingCallViewModel> incomingCallViewModelProvider;

    private Provider<MainViewModel> mainViewModelProvider;

    private Provider<MessageDetailViewModel> messageDetailViewModelProvider;

    private Provider<MyQrCodeViewModel> myQrCodeViewModelProvider;

    private Provider<NetworkStatusViewModel> networkStatusViewModelProvider;

    private Provider<PreLoginFeedbackViewModel> preLoginFeedbackViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<QrScannerViewModel> qrScannerViewModelProvider;

    private Provider<ReportDialogViewModel> reportDialogViewModelProvider;

    private Provider<SettingsViewModel> settingsViewModelProvider;

    private Provider<StorageViewModel> storageViewModelProvider;

    private Provider<UserProfileViewModel> userProfileViewModelProvider;

    /**
     * Stores the handle before initialize(), because SwitchingProvider cases read
     * viewModelCImpl.savedStateHandle when get() runs.
     */
    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Unlike the root providers these are not wrapped in DoubleCheck: each get() constructs a
      // new ViewModel, so keeping one instance per screen depends on the caller retaining the
      // result.
      this.aboutViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.authViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.bugReportViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.callViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.chatDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.chatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.dynamicPostViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.favoriteViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.friendViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.groupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.inConvSearchViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.incomingCallViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.mainViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.messageDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.myQrCodeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.networkStatusViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.preLoginFeedbackViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.profileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.qrScannerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.reportDialogViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.storageViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
      this.userProfileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 22);
    }

    /**
     * Same 23 class names as the activity's key map, each paired with its provider; the raw
     * Provider casts let Provider<XViewModel> fit the map's Provider<ViewModel> value type.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(23).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_AboutViewModel, ((Provider) aboutViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_AuthViewModel, ((Provider) authViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_BugReportViewModel, ((Provider) bugReportViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_CallViewModel, ((Provider) callViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_ChatDetailViewModel, ((Provider) chatDetailViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_ChatViewModel, ((Provider) chatViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_DynamicPostViewModel, ((Provider) dynamicPostViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_FavoriteViewModel, ((Provider) favoriteViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_FriendViewModel, ((Provider) friendViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_GroupViewModel, ((Provider) groupViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_InConvSearchViewModel, ((Provider) inConvSearchViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_IncomingCallViewModel, ((Provider) incomingCallViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_MainViewModel, ((Provider) mainViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_MessageDetailViewModel, ((Provider) messageDetailViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_MyQrCodeViewModel, ((Provider) myQrCodeViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_NetworkStatusViewModel, ((Provider) networkStatusViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_PreLoginFeedbackViewModel, ((Provider) preLoginFeedbackViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_ProfileViewModel, ((Provider) profileViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_QrScannerViewModel, ((Provider) qrScannerViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_ReportDialogViewModel, ((Provider) reportDialogViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_SettingsViewModel, ((Provider) settingsViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_StorageViewModel, ((Provider) storageViewModelProvider)).put(LazyClassKeyProvider.com_example_ppim_ui_viewmodel_UserProfileViewModel, ((Provider) userProfileViewModelProvider)).build());
    }

    /**
     * Empty: none of the 23 ViewModels here is created through an assisted factory, so every
     * lookup in this map finds nothing.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * Maps ids 0 to 22 to ViewModel constructors; it reads root singletons and this component's
     * SavedStateHandle when get() runs.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      /**
       * Each case returns a new ViewModel whose arguments are root singletons, so two ViewModels
       * share the same repositories, AccountManager and ConfigManager instances; only the
       * SavedStateHandle differs per creation.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.example.ppim.ui.viewmodel.AboutViewModel 
          return (T) new AboutViewModel(singletonCImpl.publicConfigRepositoryProvider.get(), singletonCImpl.manualVersionCheckBusProvider.get());

          case 1: // com.example.ppim.ui.viewmodel.AuthViewModel 
          // AuthViewModel receives the same PrivacyConsentManager, JPushInitializer and
          // BuglyInitializer objects that the application accessors return.
          return (T) new AuthViewModel(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.securityRepositoryProvider.get(), singletonCImpl.privacyConsentManagerProvider.get(), singletonCImpl.jPushInitializerProvider.get(), singletonCImpl.buglyInitializerProvider.get());

          case 2: // com.example.ppim.ui.viewmodel.BugReportViewModel 
          return (T) new BugReportViewModel(singletonCImpl.bugReportRepositoryProvider.get());

          case 3: // com.example.ppim.ui.viewmodel.CallViewModel 
          // Nine arguments, including CallEngine, CallForegroundSession, CallTerminationBus and
          // IncomingCallCoordinator, so this ViewModel, the call service and the coordinator act
          // on one set of call objects.
          return (T) new CallViewModel(singletonCImpl.wsManagerProvider.get(), singletonCImpl.callRepositoryProvider.get(), singletonCImpl.callEngineProvider.get(), singletonCImpl.callForegroundSessionProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.accountManagerProvider.get(), singletonCImpl.callTerminationBusProvider.get(), singletonCImpl.incomingCallCoordinatorProvider.get(), singletonCImpl.provideApplicationScopeProvider.get());

          case 4: // com.example.ppim.ui.viewmodel.ChatDetailViewModel 
          // SavedStateHandle is the first argument here; in InConvSearchViewModel it comes last,
          // so argument order varies per constructor.
          return (T) new ChatDetailViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.configManagerProvider.get());

          case 5: // com.example.ppim.ui.viewmodel.ChatViewModel 
          // Shares the ActiveConversationTracker instance with ChatRepository and receives the
          // FileRepository, GroupRepository and FavoriteRepository singletons.
          return (T) new ChatViewModel(singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.fileRepositoryProvider.get(), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.favoriteRepositoryProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.configManagerProvider.get(), singletonCImpl.activeConversationTrackerProvider.get(), singletonCImpl.notificationHelperProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 6: // com.example.ppim.ui.viewmodel.DynamicPostViewModel 
          return (T) new DynamicPostViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.dynamicPostRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.fileRepositoryProvider.get(), singletonCImpl.friendRepositoryProvider.get(), singletonCImpl.configManagerProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 7: // com.example.ppim.ui.viewmodel.FavoriteViewModel 
          return (T) new FavoriteViewModel(singletonCImpl.favoriteRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.configManagerProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 8: // com.example.ppim.ui.viewmodel.FriendViewModel 
          return (T) new FriendViewModel(singletonCImpl.friendRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.configManagerProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 9: // com.example.ppim.ui.viewmodel.GroupViewModel 
          return (T) new GroupViewModel(singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.fileRepositoryProvider.get(), singletonCImpl.configManagerProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 10: // com.example.ppim.ui.viewmodel.InConvSearchViewModel 
          // The handle is the third argument; it is the same object held by this ViewModel
          // component.
          return (T) new InConvSearchViewModel(singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.configManagerProvider.get(), viewModelCImpl.savedStateHandle);

          case 11: // com.example.ppim.ui.viewmodel.IncomingCallViewModel 
          // Takes only the coordinator, whose first construction also builds the HTTP stack
          // through CallRepository.
          return (T) new IncomingCallViewModel(singletonCImpl.incomingCallCoordinatorProvider.get());

          case 12: // com.example.ppim.ui.viewmodel.MainViewModel 
          // UserRepository is built here if absent, but its Lazy chat, security and auth
          // repository arguments are not; ChatRepository is built anyway because it is the first
          // argument.
          return (T) new MainViewModel(singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.friendRepositoryProvider.get(), singletonCImpl.userRepositoryProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.configManagerProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 13: // com.example.ppim.ui.viewmodel.MessageDetailViewModel 
          return (T) new MessageDetailViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.configManagerProvider.get());

          case 14: // com.example.ppim.ui.viewmodel.MyQrCodeViewModel 
          // Uses the retrofit factory directly rather than a repository, so it shares clients 7
          // and 13 with every repository.
          return (T) new MyQrCodeViewModel(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.configManagerProvider.get());

          case 15: // com.example.ppim.ui.viewmodel.NetworkStatusViewModel 
          // Reads network state through AppStatusObserver, which shares NetworkStatusSignals with
          // WsManager and ChatRepository.
          return (T) new NetworkStatusViewModel(singletonCImpl.appStatusObserverProvider.get());

          case 16: // com.example.ppim.ui.viewmodel.PreLoginFeedbackViewModel 
          return (T) new PreLoginFeedbackViewModel(singletonCImpl.preLoginFeedbackRepositoryProvider.get());

          case 17: // com.example.ppim.ui.viewmodel.ProfileViewModel 
          // ProfileViewModel holds the same UserRepository, FileRepository and WsManager instances
          // as MainViewModel and the other consumers.
          return (T) new ProfileViewModel(singletonCImpl.userRepositoryProvider.get(), singletonCImpl.fileRepositoryProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.configManagerProvider.get());

          case 18: // com.example.ppim.ui.viewmodel.QrScannerViewModel 
          // Like MyQrCodeViewModel, it takes the retrofit factory directly together with
          // AccountManager.
          return (T) new QrScannerViewModel(singletonCImpl.provideDynamicRetrofitFactoryProvider.get(), singletonCImpl.accountManagerProvider.get());

          case 19: // com.example.ppim.ui.viewmodel.ReportDialogViewModel 
          return (T) new ReportDialogViewModel(singletonCImpl.chatRepositoryProvider.get());

          case 20: // com.example.ppim.ui.viewmodel.SettingsViewModel 
          // Shares BuglyInitializer with AuthViewModel and the application accessor, so settings
          // changes operate on that same instance.
          return (T) new SettingsViewModel(singletonCImpl.securityRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.userRepositoryProvider.get(), singletonCImpl.buglyInitializerProvider.get());

          case 21: // com.example.ppim.ui.viewmodel.StorageViewModel 
          return (T) new StorageViewModel(singletonCImpl.storageRepositoryProvider.get());

          case 22: // com.example.ppim.ui.viewmodel.UserProfileViewModel 
          // SavedStateHandle comes first, followed by five root singletons.
          return (T) new UserProfileViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.defaultProfileRepositoryProvider.get(), singletonCImpl.friendRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.accountManagerProvider.get(), singletonCImpl.configManagerProvider.get());

          // An id outside 0 to 22 fails with AssertionError instead of returning null.
          default: throw new AssertionError(id);
        }
      }
    }

    /**
     * Second copy of the ViewModel name constants for this component's map; a renamed ViewModel
     * needs both copies updated, or the two maps would disagree on keys.
     */
    private static final class LazyClassKeyProvider {
      static String com_example_ppim_ui_viewmodel_AboutViewModel = "com.example.ppim.ui.viewmodel.AboutViewModel";
      static String com_example_ppim_ui_viewmodel_AuthViewModel = "com.example.ppim.ui.viewmodel.AuthViewModel";
      static String com_example_ppim_ui_viewmodel_BugReportViewModel = "com.example.ppim.ui.viewmodel.BugReportViewModel";
      static String com_example_ppim_ui_viewmodel_CallViewModel = "com.example.ppim.ui.viewmodel.CallViewModel";
      static String com_example_ppim_ui_viewmodel_ChatDetailViewModel = "com.example.ppim.ui.viewmodel.ChatDetailViewModel";
      static String com_example_ppim_ui_viewmodel_ChatViewModel = "com.example.ppim.ui.viewmodel.ChatViewModel";
      static String com_example_ppim_ui_viewmodel_DynamicPostViewModel = "com.example.ppim.ui.viewmodel.DynamicPostViewModel";
      static String com_example_ppim_ui_viewmodel_FavoriteViewModel = "com.example.ppim.ui.viewmodel.FavoriteViewModel";
      static String com_example_ppim_ui_viewmodel_FriendViewModel = "com.example.ppim.ui.viewmodel.FriendViewModel";
      static String com_example_ppim_ui_viewmodel_GroupViewModel = "com.example.ppim.ui.viewmodel.GroupViewModel";
      static String com_example_ppim_ui_viewmodel_InConvSearchViewModel = "com.example.ppim.ui.viewmodel.InConvSearchViewModel";
      static String com_example_ppim_ui_viewmodel_IncomingCallViewModel = "com.example.ppim.ui.viewmodel.IncomingCallViewModel";
      static String com_example_ppim_ui_viewmodel_MainViewModel = "com.example.ppim.ui.viewmodel.MainViewModel";
      static String com_example_ppim_ui_viewmodel_MessageDetailViewModel = "com.example.ppim.ui.viewmodel.MessageDetailViewModel";
      static String com_example_ppim_ui_viewmodel_MyQrCodeViewModel = "com.example.ppim.ui.viewmodel.MyQrCodeViewModel";
      static String com_example_ppim_ui_viewmodel_NetworkStatusViewModel = "com.example.ppim.ui.viewmodel.NetworkStatusViewModel";
      static String com_example_ppim_ui_viewmodel_PreLoginFeedbackViewModel = "com.example.ppim.ui.viewmodel.PreLoginFeedbackViewModel";
      static String com_example_ppim_ui_viewmodel_ProfileViewModel = "com.example.ppim.ui.viewmodel.ProfileViewModel";
      static String com_example_ppim_ui_viewmodel_QrScannerViewModel = "com.example.ppim.ui.viewmodel.QrScannerViewModel";
      static String com_example_ppim_ui_viewmodel_ReportDialogViewModel = "com.example.ppim.ui.viewmodel.ReportDialogViewModel";
      static String com_example_ppim_ui_viewmodel_SettingsViewModel = "com.example.ppim.ui.viewmodel.SettingsViewModel";
      static String com_example_ppim_ui_viewmodel_StorageViewModel = "com.example.ppim.ui.viewmodel.StorageViewModel";
      static String com_example_ppim_ui_viewmodel_UserProfileViewModel = "com.example.ppim.ui.viewmodel.UserProfileViewModel";

      /**
       * Typed fields naming each ViewModel class whose string key appears above; nothing in this
       * code reads or assigns them.
       */
      AboutViewModel com_example_ppim_ui_viewmodel_AboutViewModel2;
      AuthViewModel com_example_ppim_ui_viewmodel_AuthViewModel2;
      BugReportViewModel com_example_ppim_ui_viewmodel_BugReportViewModel2;
      CallViewModel com_example_ppim_ui_viewmodel_CallViewModel2;
      ChatDetailViewModel com_example_ppim_ui_viewmodel_ChatDetailViewModel2;
      ChatViewModel com_example_ppim_ui_viewmodel_ChatViewModel2;
      DynamicPostViewModel com_example_ppim_ui_viewmodel_DynamicPostViewModel2;
      FavoriteViewModel com_example_ppim_ui_viewmodel_FavoriteViewModel2;
      FriendViewModel com_example_ppim_ui_viewmodel_FriendViewModel2;
      GroupViewModel com_example_ppim_ui_viewmodel_GroupViewModel2;
      InConvSearchViewModel com_example_ppim_ui_viewmodel_InConvSearchViewModel2;
      IncomingCallViewModel com_example_ppim_ui_viewmodel_IncomingCallViewModel2;
      MainViewModel com_example_ppim_ui_viewmodel_MainViewModel2;
      MessageDetailViewModel com_example_ppim_ui_viewmodel_MessageDetailViewModel2;
      MyQrCodeViewModel com_example_ppim_ui_viewmodel_MyQrCodeViewModel2;
      NetworkStatusViewModel com_example_ppim_ui_viewmodel_NetworkStatusViewModel2;
      PreLoginFeedbackViewModel com_example_ppim_ui_viewmodel_PreLoginFeedbackViewModel2;
      ProfileViewModel com_example_ppim_ui_viewmodel_ProfileViewModel2;
      QrScannerViewModel com_example_ppim_ui_viewmodel_QrScannerViewModel2;
      ReportDialogViewModel com_example_ppim_ui_viewmodel_ReportDialogViewModel2;
      SettingsViewModel com_example_ppim_ui_viewmodel_SettingsViewModel2;
      StorageViewModel com_example_ppim_ui_viewmodel_StorageViewModel2;
      UserProfileViewModel com_example_ppim_ui_viewmodel_UserProfileViewModel2;
    }
  }

  /**
   * Component for a view attached to an activity; it stores its parents but declares no bindings
   * or injection methods, so building it constructs no object.
   */
  private static final class ViewCImpl extends IMApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    /**
     * The view argument is accepted, having already been null-checked by the builder.
     */
    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Component for a view inside a fragment; it keeps all four parents and, like ViewCImpl,
   * declares no bindings of its own.
   */
  private static final class ViewWithFragmentCImpl extends IMApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Builds a service component; a Service must be supplied before build().
   */
  private static final class ServiceCBuilder implements IMApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      // Null is rejected at once with NullPointerException.
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public IMApplication_HiltComponents.ServiceC build() {
      // IllegalStateException if no service was given; otherwise a new component linked to the
      // root alone, with no activity parents.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Per-service component with one injection target, the call foreground service; every object it
   * injects comes from the root.
   */
  private static final class ServiceCImpl extends IMApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    /**
     * Forwards to the private helper that sets the service's fields.
     */
    @Override
    public void injectCallForegroundService(CallForegroundService callForegroundService) {
      injectCallForegroundService2(callForegroundService);
    }

    /**
     * Injects two root singletons eagerly, so the service holds the same CallEngine as
     * CallViewModel and the same CallForegroundSession as the activities, coordinator and
     * ViewModel.
     */
    private CallForegroundService injectCallForegroundService2(CallForegroundService instance) {
      // Building CallEngine needs only the application context, so injecting the service
      // constructs no network client.
      CallForegroundService_MembersInjector.injectCallEngine(instance, singletonCImpl.callEngineProvider.get());
      // Shares the foreground session object with MainActivity and IncomingCallActivity, which
      // keeps the service and those activities working on one instance.
      CallForegroundService_MembersInjector.injectForegroundSession(instance, singletonCImpl.callForegroundSessionProvider.get());
      return instance;
    }
  }
}
