/*
 * Dagger factory for DynamicRetrofitFactory. On each get it resolves its two OkHttpClient
 * providers and passes them to provideDynamicRetrofitFactory on NetworkModule, rejecting a null
 * result with a NullPointerException.
 */
package com.example.ppim.di;

import com.example.ppim.data.remote.DynamicRetrofitFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class NetworkModule_ProvideDynamicRetrofitFactoryFactory implements Factory<DynamicRetrofitFactory> {
  // The clients are resolved only in get, so no client is built until a DynamicRetrofitFactory is
  // requested.
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<OkHttpClient> wsTicketOkHttpClientProvider;

  /**
   * Both providers have the same type: the first is the main client, the second the ws_ticket one.
   */
  public NetworkModule_ProvideDynamicRetrofitFactoryFactory(Provider<OkHttpClient> okHttpClientProvider, Provider<OkHttpClient> wsTicketOkHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.wsTicketOkHttpClientProvider = wsTicketOkHttpClientProvider;
  }

  @Override
  public DynamicRetrofitFactory get() {
    // Argument order carries the meaning here. Both arguments are OkHttpClient, so a swap would
    // still compile and would give DynamicRetrofitFactory the ws_ticket client, with its short
    // call timeout, as the main one.
    return provideDynamicRetrofitFactory(okHttpClientProvider.get(), wsTicketOkHttpClientProvider.get());
  }

  public static NetworkModule_ProvideDynamicRetrofitFactoryFactory create(Provider<OkHttpClient> okHttpClientProvider, Provider<OkHttpClient> wsTicketOkHttpClientProvider) {
    // Returns a new factory on each create, since it holds providers.
    return new NetworkModule_ProvideDynamicRetrofitFactoryFactory(okHttpClientProvider, wsTicketOkHttpClientProvider);
  }

  public static DynamicRetrofitFactory provideDynamicRetrofitFactory(OkHttpClient okHttpClient, OkHttpClient wsTicketOkHttpClient) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDynamicRetrofitFactory(okHttpClient, wsTicketOkHttpClient));
  }
}
