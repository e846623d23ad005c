/*
 * Supplies FilterViewModel with FilterAccountSync, FilterHistoryRepository and FilterUploader, the
 * same three filter objects that RootViewModel_Factory passes to RootViewModel. Providers are
 * stored at construction and resolved only in get(), and newInstance() hands the resulting values
 * to the constructor in that order.
 */
package com.jalletia.android.ui.screens;

import com.jalletia.android.filter.FilterAccountSync;
import com.jalletia.android.filter.FilterHistoryRepository;
import com.jalletia.android.filter.FilterUploader;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilterViewModel_Factory implements Factory<FilterViewModel> {
  /**
   * Provides the FilterAccountSync that is passed first as configSync.
   */
  private final Provider<FilterAccountSync> configSyncProvider;

  private final Provider<FilterHistoryRepository> historyProvider;

  private final Provider<FilterUploader> uploaderProvider;

  public FilterViewModel_Factory(Provider<FilterAccountSync> configSyncProvider,
      Provider<FilterHistoryRepository> historyProvider,
      Provider<FilterUploader> uploaderProvider) {
    this.configSyncProvider = configSyncProvider;
    this.historyProvider = historyProvider;
    this.uploaderProvider = uploaderProvider;
  }

  @Override
  public FilterViewModel get() {
    // Resolution order is sync, then history, then uploader. Each call builds a separate
    // FilterViewModel, whatever the providers return.
    return newInstance(configSyncProvider.get(), historyProvider.get(), uploaderProvider.get());
  }

  public static FilterViewModel_Factory create(Provider<FilterAccountSync> configSyncProvider,
      Provider<FilterHistoryRepository> historyProvider,
      Provider<FilterUploader> uploaderProvider) {
    return new FilterViewModel_Factory(configSyncProvider, historyProvider, uploaderProvider);
  }

  public static FilterViewModel newInstance(FilterAccountSync configSync,
      FilterHistoryRepository history, FilterUploader uploader) {
    return new FilterViewModel(configSync, history, uploader);
  }
}
