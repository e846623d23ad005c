/*
 * Supplies RootViewModel with six dependencies: the AuthRepository, an application Context, the
 * VerificationJobQueue and three filter objects for upload, account sync and history. Providers
 * are captured in the constructor or through create() and resolved only in get(), so building the
 * factory touches none of the dependencies. newInstance() is the one place that maps values onto
 * the RootViewModel constructor, and get() delegates to it.
 */
package com.jalletia.android.ui;

import android.content.Context;

import com.jalletia.android.data.AuthRepository;
import com.jalletia.android.data.verification.VerificationJobQueue;
import com.jalletia.android.filter.FilterAccountSync;
import com.jalletia.android.filter.FilterHistoryRepository;
import com.jalletia.android.filter.FilterUploader;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RootViewModel_Factory implements Factory<RootViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<VerificationJobQueue> queueProvider;

  private final Provider<FilterUploader> filterUploaderProvider;

  /**
   * Supplies the FilterAccountSync that is passed as the fifth constructor argument.
   */
  private final Provider<FilterAccountSync> filterConfigSyncProvider;

  private final Provider<FilterHistoryRepository> filterHistoryProvider;

  /**
   * No provider is null-checked here; a null one only surfaces when get() runs.
   */
  public RootViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<Context> appContextProvider, Provider<VerificationJobQueue> queueProvider,
      Provider<FilterUploader> filterUploaderProvider,
      Provider<FilterAccountSync> filterConfigSyncProvider,
      Provider<FilterHistoryRepository> filterHistoryProvider) {
    this.authProvider = authProvider;
    this.appContextProvider = appContextProvider;
    this.queueProvider = queueProvider;
    this.filterUploaderProvider = filterUploaderProvider;
    this.filterConfigSyncProvider = filterConfigSyncProvider;
    this.filterHistoryProvider = filterHistoryProvider;
  }

  @Override
  public RootViewModel get() {
    // Providers are resolved in declared order, auth first and filter history last, so one get()
    // makes six provider calls before the constructor runs.
    return newInstance(authProvider.get(), appContextProvider.get(), queueProvider.get(), filterUploaderProvider.get(), filterConfigSyncProvider.get(), filterHistoryProvider.get());
  }

  public static RootViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<Context> appContextProvider, Provider<VerificationJobQueue> queueProvider,
      Provider<FilterUploader> filterUploaderProvider,
      Provider<FilterAccountSync> filterConfigSyncProvider,
      Provider<FilterHistoryRepository> filterHistoryProvider) {
    return new RootViewModel_Factory(authProvider, appContextProvider, queueProvider, filterUploaderProvider, filterConfigSyncProvider, filterHistoryProvider);
  }

  public static RootViewModel newInstance(AuthRepository auth, Context appContext,
      VerificationJobQueue queue, FilterUploader filterUploader,
      FilterAccountSync filterConfigSync, FilterHistoryRepository filterHistory) {
    return new RootViewModel(auth, appContext, queue, filterUploader, filterConfigSync, filterHistory);
  }
}
