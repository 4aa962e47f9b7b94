/*
 * Registers IncomingCallViewModel with Hilt's view model multibindings: BindsModule puts the
 * instance into a ViewModel map keyed by its class, and KeyModule puts true into a boolean map
 * under the same key.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class IncomingCallViewModel_HiltModules {
  private IncomingCallViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(IncomingCallViewModel.class)
    public abstract ViewModel binds(IncomingCallViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(IncomingCallViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
