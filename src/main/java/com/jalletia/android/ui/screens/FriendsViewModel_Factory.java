/*
 * Supplies FriendsViewModel with a FriendsService, a HabitRepository, an AuthRepository and an
 * ActivityRepository. The factory keeps four providers and resolves them only in get(), passing
 * the values through newInstance() in constructor order. create() and newInstance() are static, so
 * a factory or a view model can be made without an existing instance.
 */
package com.jalletia.android.ui.screens;

import com.jalletia.android.activity.ActivityRepository;
import com.jalletia.android.data.AuthRepository;
import com.jalletia.android.data.FriendsService;
import com.jalletia.android.data.HabitRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FriendsViewModel_Factory implements Factory<FriendsViewModel> {
  private final Provider<FriendsService> serviceProvider;

  private final Provider<HabitRepository> habitsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ActivityRepository> activityProvider;

  public FriendsViewModel_Factory(Provider<FriendsService> serviceProvider,
      Provider<HabitRepository> habitsProvider, Provider<AuthRepository> authProvider,
      Provider<ActivityRepository> activityProvider) {
    this.serviceProvider = serviceProvider;
    this.habitsProvider = habitsProvider;
    this.authProvider = authProvider;
    this.activityProvider = activityProvider;
  }

  @Override
  public FriendsViewModel get() {
    // Four provider calls run left to right, service first and activity last. An exception from
    // any of them stops construction and skips the remaining providers.
    return newInstance(serviceProvider.get(), habitsProvider.get(), authProvider.get(), activityProvider.get());
  }

  public static FriendsViewModel_Factory create(Provider<FriendsService> serviceProvider,
      Provider<HabitRepository> habitsProvider, Provider<AuthRepository> authProvider,
      Provider<ActivityRepository> activityProvider) {
    return new FriendsViewModel_Factory(serviceProvider, habitsProvider, authProvider, activityProvider);
  }

  public static FriendsViewModel newInstance(FriendsService service, HabitRepository habits,
      AuthRepository auth, ActivityRepository activity) {
    return new FriendsViewModel(service, habits, auth, activity);
  }
}
