/*
 * Builds ConfigManager from a single Context provider: get() reads the provider and calls
 * newInstance(), which callers can also use directly with a Context.
 */
package com.example.ppim.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConfigManager_Factory implements Factory<ConfigManager> {
  private final Provider<Context> contextProvider;

  public ConfigManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConfigManager get() {
    return newInstance(contextProvider.get());
  }

  public static ConfigManager_Factory create(Provider<Context> contextProvider) {
    return new ConfigManager_Factory(contextProvider);
  }

  public static ConfigManager newInstance(Context context) {
    return new ConfigManager(context);
  }
}
