/*
 * Creates FilterHistoryRepository objects from providers for a Context, a SupabaseClient and an
 * AuthRepository, the same three inputs in the same order that FilterAccountSync takes. The
 * providers are stored without checks and resolved only inside get(), which hands the values to
 * newInstance() for the constructor call.
 */
package com.jalletia.android.filter;

import android.content.Context;

import com.jalletia.android.data.AuthRepository;

import dagger.internal.Factory;

import io.github.jan.supabase.SupabaseClient;

import javax.inject.Provider;

public final class FilterHistoryRepository_Factory implements Factory<FilterHistoryRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<AuthRepository> authProvider;

  public FilterHistoryRepository_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<AuthRepository> authProvider) {
    this.contextProvider = contextProvider;
    this.supabaseProvider = supabaseProvider;
    this.authProvider = authProvider;
  }

  @Override
  public FilterHistoryRepository get() {
    // Resolution runs on every call and follows argument order, so a provider that returns null
    // passes that null straight into the constructor.
    return newInstance(contextProvider.get(), supabaseProvider.get(), authProvider.get());
  }

  public static FilterHistoryRepository_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<AuthRepository> authProvider) {
    return new FilterHistoryRepository_Factory(contextProvider, supabaseProvider, authProvider);
  }

  public static FilterHistoryRepository newInstance(Context context, SupabaseClient supabase,
      AuthRepository auth) {
    return new FilterHistoryRepository(context, supabase, auth);
  }
}
