/*
 * Supplies the WebSocket-ticket OkHttpClient to Dagger. It takes the same five interceptor types
 * as the route client, but get() hands them to NetworkModule.provideWsTicketOkHttpClient, so any
 * difference between the two clients lies in that module method. Each get() calls every provider
 * and then the module again; nothing is cached in this class. A null from the module is turned
 * into a NullPointerException rather than being injected.
 */
package com.example.ppim.di;

import com.example.ppim.data.remote.AuthInterceptor;
import com.example.ppim.data.remote.RouteFailureInterceptor;
import com.example.ppim.data.remote.encryption.EncryptionInterceptor;
import com.example.ppim.data.remote.encryption.SessionRetryInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class NetworkModule_ProvideWsTicketOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<SessionRetryInterceptor> sessionRetryInterceptorProvider;

  private final Provider<EncryptionInterceptor> encryptionInterceptorProvider;

  private final Provider<RouteFailureInterceptor> routeFailureInterceptorProvider;

  // Stores the providers without calling them, so no interceptor exists until the first get().
  public NetworkModule_ProvideWsTicketOkHttpClientFactory(Provider<HttpLoggingInterceptor> loggingInterceptorProvider, Provider<AuthInterceptor> authInterceptorProvider, Provider<SessionRetryInterceptor> sessionRetryInterceptorProvider, Provider<EncryptionInterceptor> encryptionInterceptorProvider, Provider<RouteFailureInterceptor> routeFailureInterceptorProvider) {
    this.loggingInterceptorProvider = loggingInterceptorProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.sessionRetryInterceptorProvider = sessionRetryInterceptorProvider;
    this.encryptionInterceptorProvider = encryptionInterceptorProvider;
    this.routeFailureInterceptorProvider = routeFailureInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The arguments are fetched in declaration order, and if any provider fails, the module method
    // is never reached.
    return provideWsTicketOkHttpClient(loggingInterceptorProvider.get(), authInterceptorProvider.get(), sessionRetryInterceptorProvider.get(), encryptionInterceptorProvider.get(), routeFailureInterceptorProvider.get());
  }

  public static NetworkModule_ProvideWsTicketOkHttpClientFactory create(Provider<HttpLoggingInterceptor> loggingInterceptorProvider, Provider<AuthInterceptor> authInterceptorProvider, Provider<SessionRetryInterceptor> sessionRetryInterceptorProvider, Provider<EncryptionInterceptor> encryptionInterceptorProvider, Provider<RouteFailureInterceptor> routeFailureInterceptorProvider) {
    return new NetworkModule_ProvideWsTicketOkHttpClientFactory(loggingInterceptorProvider, authInterceptorProvider, sessionRetryInterceptorProvider, encryptionInterceptorProvider, routeFailureInterceptorProvider);
  }

  // A static path to the same module call and null check, for callers that already have the
  // interceptors in hand.
  public static OkHttpClient provideWsTicketOkHttpClient(HttpLoggingInterceptor loggingInterceptor, AuthInterceptor authInterceptor, SessionRetryInterceptor sessionRetryInterceptor, EncryptionInterceptor encryptionInterceptor, RouteFailureInterceptor routeFailureInterceptor) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideWsTicketOkHttpClient(loggingInterceptor, authInterceptor, sessionRetryInterceptor, encryptionInterceptor, routeFailureInterceptor));
  }
}
