/*
 * Exposes the true value from MyQrCodeViewModel_HiltModules.KeyModule as a Dagger Factory of
 * Boolean; get() boxes provide()'s result and create() returns one shared, lazily built instance.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class MyQrCodeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MyQrCodeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MyQrCodeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final MyQrCodeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MyQrCodeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
