/*
 * Supplies RecorderViewModel with a Context, the VerificationJobQueue, a HabitRepository and an
 * AuthRepository; RootViewModel_Factory also takes that queue type. Providers are stored as given
 * and resolved only in get(), after which newInstance() passes the values to the constructor in
 * that order.
 */
package com.jalletia.android.ui.screens;

import android.content.Context;

import com.jalletia.android.data.AuthRepository;
import com.jalletia.android.data.HabitRepository;
import com.jalletia.android.data.verification.VerificationJobQueue;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecorderViewModel_Factory implements Factory<RecorderViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<VerificationJobQueue> queueProvider;

  private final Provider<HabitRepository> habitsProvider;

  private final Provider<AuthRepository> authProvider;

  public RecorderViewModel_Factory(Provider<Context> contextProvider,
      Provider<VerificationJobQueue> queueProvider, Provider<HabitRepository> habitsProvider,
      Provider<AuthRepository> authProvider) {
    this.contextProvider = contextProvider;
    this.queueProvider = queueProvider;
    this.habitsProvider = habitsProvider;
    this.authProvider = authProvider;
  }

  @Override
  public RecorderViewModel get() {
    // Context is resolved first and auth last, making four provider calls per get(). A failure in
    // one leaves the later providers unqueried and no view model built.
    return newInstance(contextProvider.get(), queueProvider.get(), habitsProvider.get(), authProvider.get());
  }

  public static RecorderViewModel_Factory create(Provider<Context> contextProvider,
      Provider<VerificationJobQueue> queueProvider, Provider<HabitRepository> habitsProvider,
      Provider<AuthRepository> authProvider) {
    return new RecorderViewModel_Factory(contextProvider, queueProvider, habitsProvider, authProvider);
  }

  public static RecorderViewModel newInstance(Context context, VerificationJobQueue queue,
      HabitRepository habits, AuthRepository auth) {
    return new RecorderViewModel(context, queue, habits, auth);
  }
}
