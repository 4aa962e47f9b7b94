/*
 * Wraps MessageDetailViewModel_HiltModules.KeyModule.provide(), which returns true, as a Dagger
 * Factory of Boolean; create() hands out one lazily built stateless instance from InstanceHolder,
 * and get() boxes the value.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class MessageDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MessageDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MessageDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MessageDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MessageDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
