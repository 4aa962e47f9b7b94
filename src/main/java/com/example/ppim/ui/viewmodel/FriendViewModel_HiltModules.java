/*
 * Registers FriendViewModel with Hilt's view-model maps. KeyModule stores a true marker under the
 * FriendViewModel class key, and BindsModule stores the view model, typed as ViewModel, under the
 * same key.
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
public final class FriendViewModel_HiltModules {
  private FriendViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FriendViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Must share KeyModule's key class so both entries describe the same view model.
     */
    @Binds
    @IntoMap
    @LazyClassKey(FriendViewModel.class)
    public abstract ViewModel binds(FriendViewModel vm);
  }
}
