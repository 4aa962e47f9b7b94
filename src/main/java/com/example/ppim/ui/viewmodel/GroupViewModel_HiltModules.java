/*
 * Registers GroupViewModel in Hilt's view-model maps. KeyModule supplies a true marker under the
 * GroupViewModel class key, and BindsModule supplies the view model as a ViewModel under that same
 * key.
 */
package com.example.ppim.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class GroupViewModel_HiltModules {
  private GroupViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GroupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Its key must match KeyModule's, or the marker and the binding would point to different view
     * models.
     */
    @Binds
    @IntoMap
    @LazyClassKey(GroupViewModel.class)
    public abstract ViewModel binds(GroupViewModel vm);
  }
}
