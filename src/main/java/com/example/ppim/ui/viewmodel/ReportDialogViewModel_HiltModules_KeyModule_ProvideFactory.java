/*
 * Wraps the ReportDialogViewModel KeyModule flag in a Factory<Boolean>. create returns one shared
 * instance, and get and provide both forward to KeyModule.provide, so the result is always true.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class ReportDialogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ReportDialogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ReportDialogViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder-class initialization by the JVM means INSTANCE is built once, on the first create call.
   */
  private static final class InstanceHolder {
    private static final ReportDialogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ReportDialogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
