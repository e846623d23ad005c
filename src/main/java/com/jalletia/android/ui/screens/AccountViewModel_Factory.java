/*
 * Supplies AccountViewModel with an AuthRepository, a HabitRepository, a LocalHabitStore, a
 * UserProfileCache and a DeviceDaysStore. The five providers are kept as given and resolved only
 * when get() runs, after which newInstance() forwards the values in the same order to the
 * AccountViewModel constructor. The static create() and newInstance() let callers build either a
 * factory or a view model without an existing instance.
 */
package com.jalletia.android.ui.screens;

import com.jalletia.android.activity.DeviceDaysStore;
import com.jalletia.android.data.AuthRepository;
import com.jalletia.android.data.HabitRepository;
import com.jalletia.android.data.LocalHabitStore;
import com.jalletia.android.data.UserProfileCache;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountViewModel_Factory implements Factory<AccountViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<HabitRepository> repoProvider;

  private final Provider<LocalHabitStore> localProvider;

  private final Provider<UserProfileCache> profileProvider;

  private final Provider<DeviceDaysStore> deviceDaysProvider;

  public AccountViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<HabitRepository> repoProvider, Provider<LocalHabitStore> localProvider,
      Provider<UserProfileCache> profileProvider, Provider<DeviceDaysStore> deviceDaysProvider) {
    this.authProvider = authProvider;
    this.repoProvider = repoProvider;
    this.localProvider = localProvider;
    this.profileProvider = profileProvider;
    this.deviceDaysProvider = deviceDaysProvider;
  }

  @Override
  public AccountViewModel get() {
    // Five provider calls run left to right on each call, auth first and device days last, before
    // any AccountViewModel is constructed. If one throws, no view model is made and the later
    // providers are not queried.
    return newInstance(authProvider.get(), repoProvider.get(), localProvider.get(), profileProvider.get(), deviceDaysProvider.get());
  }

  public static AccountViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<HabitRepository> repoProvider, Provider<LocalHabitStore> localProvider,
      Provider<UserProfileCache> profileProvider, Provider<DeviceDaysStore> deviceDaysProvider) {
    return new AccountViewModel_Factory(authProvider, repoProvider, localProvider, profileProvider, deviceDaysProvider);
  }

  public static AccountViewModel newInstance(AuthRepository auth, HabitRepository repo,
      LocalHabitStore local, UserProfileCache profile, DeviceDaysStore deviceDays) {
    return new AccountViewModel(auth, repo, local, profile, deviceDays);
  }
}
