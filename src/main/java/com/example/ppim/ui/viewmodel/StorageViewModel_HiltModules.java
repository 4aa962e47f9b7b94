/*
 * Registers StorageViewModel with Dagger multibindings. BindsModule adds the view model to a
 * ViewModel map, and KeyModule adds a true flag to a boolean map, both under the same lazily
 * resolved class key.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StorageViewModel_HiltModules {
  private StorageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StorageViewModel.class)
    public abstract ViewModel binds(StorageViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StorageViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
