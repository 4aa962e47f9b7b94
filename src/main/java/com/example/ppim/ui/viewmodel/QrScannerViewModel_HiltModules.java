/*
 * Registers QrScannerViewModel with Dagger multibindings through two modules that share one lazily
 * resolved class key. BindsModule adds the view model to a ViewModel map, and KeyModule adds a
 * true flag to a boolean map.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class QrScannerViewModel_HiltModules {
  private QrScannerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(QrScannerViewModel.class)
    public abstract ViewModel binds(QrScannerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(QrScannerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
