/*
 * Serves the true value from IncomingCallViewModel_HiltModules.KeyModule as a Dagger Factory of
 * Boolean; create() returns one stateless instance built lazily in InstanceHolder, and get() boxes
 * provide()'s result.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class IncomingCallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static IncomingCallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return IncomingCallViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final IncomingCallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new IncomingCallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
