/*
 * Registers PreLoginFeedbackViewModel for Hilt: BindsModule places the injected instance in a
 * ViewModel multibinding map under its class key, and KeyModule places true under the same class
 * key in a boolean map.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PreLoginFeedbackViewModel_HiltModules {
  private PreLoginFeedbackViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PreLoginFeedbackViewModel.class)
    public abstract ViewModel binds(PreLoginFeedbackViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PreLoginFeedbackViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
