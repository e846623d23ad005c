/*
 * Registers FriendsViewModel under its class in two Dagger map multibindings. BindsModule binds
 * the injected instance as a ViewModel, and KeyModule stores a true Boolean for the same key.
 */
package com.jalletia.android.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FriendsViewModel_HiltModules {
  private FriendsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FriendsViewModel.class)
    public abstract ViewModel binds(FriendsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FriendsViewModel.class)
    public static boolean provide() {
      // Always true, so the entry only marks the key as present.
      return true;
    }
  }
}
