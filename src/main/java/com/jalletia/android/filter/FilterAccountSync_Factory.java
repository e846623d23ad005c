/*
 * Creates FilterAccountSync objects on demand from three stored providers, for a Context, a
 * SupabaseClient and an AuthRepository. create() wraps the providers, get() resolves them, and
 * newInstance() makes the constructor call, which callers that already hold the values can use
 * directly.
 */
package com.jalletia.android.filter;

import android.content.Context;

import com.jalletia.android.data.AuthRepository;

import dagger.internal.Factory;

import io.github.jan.supabase.SupabaseClient;

import javax.inject.Provider;

public final class FilterAccountSync_Factory implements Factory<FilterAccountSync> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> supabaseProvider;

  private final Provider<AuthRepository> authProvider;

  public FilterAccountSync_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<AuthRepository> authProvider) {
    this.contextProvider = contextProvider;
    this.supabaseProvider = supabaseProvider;
    this.authProvider = authProvider;
  }

  @Override
  public FilterAccountSync get() {
    // Each call resolves all three providers again, left to right. Whether instances are shared
    // therefore depends on how the providers are bound, and a null provider throws here, not when
    // the factory is constructed.
    return newInstance(contextProvider.get(), supabaseProvider.get(), authProvider.get());
  }

  public static FilterAccountSync_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> supabaseProvider, Provider<AuthRepository> authProvider) {
    return new FilterAccountSync_Factory(contextProvider, supabaseProvider, authProvider);
  }

  public static FilterAccountSync newInstance(Context context, SupabaseClient supabase,
      AuthRepository auth) {
    return new FilterAccountSync(context, supabase, auth);
  }
}
