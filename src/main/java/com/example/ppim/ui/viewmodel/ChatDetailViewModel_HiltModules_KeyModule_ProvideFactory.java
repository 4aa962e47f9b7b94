/*
 * Provides KeyModule's constant true for ChatDetailViewModel as a Dagger Factory. InstanceHolder
 * keeps the one shared instance, created the first time create is called and returned on every
 * call after that.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
