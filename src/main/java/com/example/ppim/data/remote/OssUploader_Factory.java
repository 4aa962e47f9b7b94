/*
 * Builds OssUploader instances for Dagger from a Context provider. Each get() asks the provider
 * for a Context and passes it to newInstance.
 */
package com.example.ppim.data.remote;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OssUploader_Factory implements Factory<OssUploader> {
  private final Provider<Context> contextProvider;

  public OssUploader_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OssUploader get() {
    // A new uploader is created on every call; any sharing is left to the scoping of the provider
    // that wraps this factory.
    return newInstance(contextProvider.get());
  }

  public static OssUploader_Factory create(Provider<Context> contextProvider) {
    return new OssUploader_Factory(contextProvider);
  }

  public static OssUploader newInstance(Context context) {
    return new OssUploader(context);
  }
}
