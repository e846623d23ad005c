/*
 * Supplies AddFriendViewModel with a FriendsService and an AuthRepository. Both providers are
 * resolved only inside get(), and the constructor is then called through newInstance().
 */
package com.jalletia.android.ui.screens;

import com.jalletia.android.data.AuthRepository;
import com.jalletia.android.data.FriendsService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AddFriendViewModel_Factory implements Factory<AddFriendViewModel> {
  private final Provider<FriendsService> serviceProvider;

  private final Provider<AuthRepository> authProvider;

  /**
   * Stores both providers unchecked, so creating the factory cannot fail on their contents.
   */
  public AddFriendViewModel_Factory(Provider<FriendsService> serviceProvider,
      Provider<AuthRepository> authProvider) {
    this.serviceProvider = serviceProvider;
    this.authProvider = authProvider;
  }

  @Override
  public AddFriendViewModel get() {
    // The service is resolved before auth, matching constructor order, and every call constructs a
    // new AddFriendViewModel from freshly requested provider values.
    return newInstance(serviceProvider.get(), authProvider.get());
  }

  public static AddFriendViewModel_Factory create(Provider<FriendsService> serviceProvider,
      Provider<AuthRepository> authProvider) {
    return new AddFriendViewModel_Factory(serviceProvider, authProvider);
  }

  public static AddFriendViewModel newInstance(FriendsService service, AuthRepository auth) {
    return new AddFriendViewModel(service, auth);
  }
}
