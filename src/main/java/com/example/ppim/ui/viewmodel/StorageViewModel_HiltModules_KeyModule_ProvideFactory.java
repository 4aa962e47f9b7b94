/*
 * Wraps the StorageViewModel KeyModule flag in a Factory<Boolean>. create returns one shared
 * instance, and get and provide both forward to KeyModule.provide, so the result is always true.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class StorageViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StorageViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StorageViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder on first access, so INSTANCE is created once, when create
   * first runs.
   */
  private static final class InstanceHolder {
    private static final StorageViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StorageViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
