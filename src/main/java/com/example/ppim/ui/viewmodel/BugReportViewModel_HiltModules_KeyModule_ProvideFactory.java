/*
 * Exposes KeyModule's constant true for BugReportViewModel as a Dagger Factory. One shared
 * instance is held in InstanceHolder, created lazily on the first create call and returned by
 * every later call.
 */
package com.example.ppim.ui.viewmodel;

import dagger.internal.Factory;

public final class BugReportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BugReportViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BugReportViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final BugReportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BugReportViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
