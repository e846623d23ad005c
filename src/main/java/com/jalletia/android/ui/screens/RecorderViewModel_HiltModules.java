/*
 * Places RecorderViewModel into two Dagger map multibindings under its class key. BindsModule maps
 * the key to the injected instance as a ViewModel, and KeyModule maps it to true.
 */
package com.jalletia.android.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecorderViewModel_HiltModules {
  private RecorderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecorderViewModel.class)
    public abstract ViewModel binds(RecorderViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RecorderViewModel.class)
    public static boolean provide() {
      // Constant true, so only the presence of the key is contributed to the map.
      return true;
    }
  }
}
