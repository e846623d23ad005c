/*
 * Adds HabitsViewModel to two Dagger multibound maps under its class key. One entry holds the
 * injected instance as a ViewModel, and the other holds the Boolean true.
 */
package com.jalletia.android.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HabitsViewModel_HiltModules {
  private HabitsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HabitsViewModel.class)
    public abstract ViewModel binds(HabitsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HabitsViewModel.class)
    public static boolean provide() {
      // The value never varies, so the entry only records that the key exists.
      return true;
    }
  }
}
