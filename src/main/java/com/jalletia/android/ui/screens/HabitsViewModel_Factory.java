/*
 * Supplies HabitsViewModel with a HabitRepository and an AuthRepository, holding both as providers
 * and resolving them only when get() is called.
 */
package com.jalletia.android.ui.screens;

import com.jalletia.android.data.AuthRepository;
import com.jalletia.android.data.HabitRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HabitsViewModel_Factory implements Factory<HabitsViewModel> {
  private final Provider<HabitRepository> repoProvider;

  private final Provider<AuthRepository> authProvider;

  public HabitsViewModel_Factory(Provider<HabitRepository> repoProvider,
      Provider<AuthRepository> authProvider) {
    this.repoProvider = repoProvider;
    this.authProvider = authProvider;
  }

  @Override
  public HabitsViewModel get() {
    // The repository is resolved before auth, in the constructor's order. Each call asks both
    // providers again and constructs a new HabitsViewModel.
    return newInstance(repoProvider.get(), authProvider.get());
  }

  public static HabitsViewModel_Factory create(Provider<HabitRepository> repoProvider,
      Provider<AuthRepository> authProvider) {
    return new HabitsViewModel_Factory(repoProvider, authProvider);
  }

  /**
   * Static entry point that bypasses the providers when both values are already in hand.
   */
  public static HabitsViewModel newInstance(HabitRepository repo, AuthRepository auth) {
    return new HabitsViewModel(repo, auth);
  }
}
