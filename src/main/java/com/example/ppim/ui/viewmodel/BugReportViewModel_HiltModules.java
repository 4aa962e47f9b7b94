/*
 * Adds BugReportViewModel to Hilt's view model maps. BindsModule contributes the instance, upcast
 * to ViewModel, under its class key, and KeyModule contributes true under the same lazy class key,
 * which marks the class as available for injection.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BugReportViewModel_HiltModules {
  private BugReportViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BugReportViewModel.class)
    public abstract ViewModel binds(BugReportViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BugReportViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
