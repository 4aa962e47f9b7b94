/*
 * Registers ChatDetailViewModel in Hilt's view model maps. BindsModule maps the class key to the
 * instance upcast to ViewModel, and KeyModule maps the same lazy class key to true, which marks
 * the class as available for injection.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatDetailViewModel_HiltModules {
  private ChatDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatDetailViewModel.class)
    public abstract ViewModel binds(ChatDetailViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
