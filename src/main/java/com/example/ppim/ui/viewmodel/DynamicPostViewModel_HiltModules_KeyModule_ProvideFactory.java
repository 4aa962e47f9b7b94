/*
 * Supplies the boolean from DynamicPostViewModel_HiltModules.KeyModule.provide(), which is always
 * true, through a shared stateless factory instance.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class DynamicPostViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DynamicPostViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialized on the first create() call, so INSTANCE is built once and
    // every later call returns it.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DynamicPostViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final DynamicPostViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DynamicPostViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
