/*
 * Supplies PublicApiService to Dagger by asking the Retrofit provider for an instance and handing
 * it to NetworkModule.providePublicApiService. The Retrofit is fetched on every get(), so whether
 * it is shared depends only on the provider given to create() or the constructor.
 * checkNotNullFromProvides makes a null from the module fail with a NullPointerException at
 * injection time.
 */
package com.example.ppim.di;

import com.example.ppim.data.remote.PublicApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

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
public final class NetworkModule_ProvidePublicApiServiceFactory implements Factory<PublicApiService> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvidePublicApiServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PublicApiService get() {
    return providePublicApiService(retrofitProvider.get());
  }

  public static NetworkModule_ProvidePublicApiServiceFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvidePublicApiServiceFactory(retrofitProvider);
  }

  public static PublicApiService providePublicApiService(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePublicApiService(retrofit));
  }
}
