/*
 * Wraps KeyModule's constant true for CallViewModel in a Dagger Factory. The single instance sits
 * in InstanceHolder, so it is built on first use of create and shared afterwards.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
