/*
 * Builds RecordingsViewModel objects for dependency injection: get() pulls a VerificationJobQueue
 * from the stored provider and hands it to newInstance, so each call yields a new view model.
 */
package com.jalletia.android.ui.screens;

import com.jalletia.android.data.verification.VerificationJobQueue;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingsViewModel_Factory implements Factory<RecordingsViewModel> {
  private final Provider<VerificationJobQueue> queueProvider;

  public RecordingsViewModel_Factory(Provider<VerificationJobQueue> queueProvider) {
    this.queueProvider = queueProvider;
  }

  @Override
  public RecordingsViewModel get() {
    // The provider is asked for a queue on every call, not once when the factory is built.
    return newInstance(queueProvider.get());
  }

  public static RecordingsViewModel_Factory create(Provider<VerificationJobQueue> queueProvider) {
    return new RecordingsViewModel_Factory(queueProvider);
  }

  public static RecordingsViewModel newInstance(VerificationJobQueue queue) {
    return new RecordingsViewModel(queue);
  }
}
