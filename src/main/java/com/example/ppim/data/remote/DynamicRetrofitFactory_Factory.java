/*
 * Builds DynamicRetrofitFactory instances for Dagger from two separate OkHttpClient providers. The
 * order of arguments matters: the first provider supplies the main client and the second the
 * client for `wsTicket`. Both constructors keep this order, and since the two have the same type,
 * swapping them would still compile.
 */
package com.example.ppim.data.remote;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class DynamicRetrofitFactory_Factory implements Factory<DynamicRetrofitFactory> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<OkHttpClient> wsTicketOkHttpClientProvider;

  public DynamicRetrofitFactory_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<OkHttpClient> wsTicketOkHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.wsTicketOkHttpClientProvider = wsTicketOkHttpClientProvider;
  }

  @Override
  public DynamicRetrofitFactory get() {
    // Pulls from both providers on every call and creates a new DynamicRetrofitFactory each time.
    return newInstance(okHttpClientProvider.get(), wsTicketOkHttpClientProvider.get());
  }

  public static DynamicRetrofitFactory_Factory create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<OkHttpClient> wsTicketOkHttpClientProvider) {
    return new DynamicRetrofitFactory_Factory(okHttpClientProvider, wsTicketOkHttpClientProvider);
  }

  public static DynamicRetrofitFactory newInstance(OkHttpClient okHttpClient,
      OkHttpClient wsTicketOkHttpClient) {
    // The argument order matches the constructor parameters, main client first.
    return new DynamicRetrofitFactory(okHttpClient, wsTicketOkHttpClient);
  }
}
