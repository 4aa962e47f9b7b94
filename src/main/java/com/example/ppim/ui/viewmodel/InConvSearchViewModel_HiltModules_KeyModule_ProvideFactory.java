/*
 * Exposes the boolean from InConvSearchViewModel_HiltModules.KeyModule.provide() as a Dagger
 * Factory, where get() boxes that value and create() returns one shared instance.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class InConvSearchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InConvSearchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InConvSearchViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class builds INSTANCE only when create() first reads it, and class initialization
   * makes that happen once.
   */
  private static final class InstanceHolder {
    private static final InConvSearchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InConvSearchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
