/*
 * Registers RootViewModel under its class in two Dagger map multibindings. One binds the injected
 * instance as a ViewModel, and the other stores a true Boolean under the same key.
 */
package com.jalletia.android.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RootViewModel_HiltModules {
  private RootViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RootViewModel.class)
    public abstract ViewModel binds(RootViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RootViewModel.class)
    public static boolean provide() {
      // The value is constant, so the entry only records that the class key is present.
      return true;
    }
  }
}
