/*
 * Builds SleepViewModel objects for dependency injection: get() pulls an ActivityRepository from
 * the stored provider and hands it to newInstance, so each call yields a new view model.
 */
package com.jalletia.android.ui.screens;

import com.jalletia.android.activity.ActivityRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SleepViewModel_Factory implements Factory<SleepViewModel> {
  private final Provider<ActivityRepository> activityProvider;

  public SleepViewModel_Factory(Provider<ActivityRepository> activityProvider) {
    this.activityProvider = activityProvider;
  }

  @Override
  public SleepViewModel get() {
    // The repository provider is asked on every call, not once when the factory is built.
    return newInstance(activityProvider.get());
  }

  public static SleepViewModel_Factory create(Provider<ActivityRepository> activityProvider) {
    return new SleepViewModel_Factory(activityProvider);
  }

  public static SleepViewModel newInstance(ActivityRepository activity) {
    return new SleepViewModel(activity);
  }
}
