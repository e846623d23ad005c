/*
 * Registers RecordingsViewModel in two Dagger map multibindings under the same lazy class key:
 * BindsModule maps the key to the injected instance as a ViewModel, and KeyModule maps it to a
 * boolean true.
 */
package com.jalletia.android.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordingsViewModel_HiltModules {
  private RecordingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecordingsViewModel.class)
    public abstract ViewModel binds(RecordingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RecordingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
