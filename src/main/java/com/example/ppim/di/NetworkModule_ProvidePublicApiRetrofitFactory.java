/*
 * Supplies the public-API Retrofit to Dagger: get() pulls an OkHttpClient from the route-client
 * provider and passes it to NetworkModule.providePublicApiRetrofit. Nothing here caches the
 * result, so each get() calls the module again. The static providePublicApiRetrofit lets callers
 * reach the module without a factory object, and a null from the module throws a
 * NullPointerException instead of being injected.
 */
package com.example.ppim.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class NetworkModule_ProvidePublicApiRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> routeOkHttpClientProvider;

  public NetworkModule_ProvidePublicApiRetrofitFactory(Provider<OkHttpClient> routeOkHttpClientProvider) {
    this.routeOkHttpClientProvider = routeOkHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    return providePublicApiRetrofit(routeOkHttpClientProvider.get());
  }

  public static NetworkModule_ProvidePublicApiRetrofitFactory create(Provider<OkHttpClient> routeOkHttpClientProvider) {
    return new NetworkModule_ProvidePublicApiRetrofitFactory(routeOkHttpClientProvider);
  }

  public static Retrofit providePublicApiRetrofit(OkHttpClient routeOkHttpClient) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePublicApiRetrofit(routeOkHttpClient));
  }
}
