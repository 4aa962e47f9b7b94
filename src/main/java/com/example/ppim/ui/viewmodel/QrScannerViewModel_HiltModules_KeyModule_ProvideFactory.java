/*
 * Exposes the KeyModule flag as a Factory<Boolean>. create returns one shared instance, and both
 * get and the static provide forward to KeyModule.provide, so every call yields true, with get
 * returning it boxed.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class QrScannerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static QrScannerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return QrScannerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class on first access, so INSTANCE is created once, on the
   * first call to create.
   */
  private static final class InstanceHolder {
    private static final QrScannerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new QrScannerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
