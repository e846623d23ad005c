/*
 * Provides the app-wide singletons for Hilt: one Json configuration, one Supabase client, and the
 * repositories and services built on them. Because the module is installed in SingletonComponent
 * and each provider is @Singleton, classes that ask for the same type share one instance.
 * Dependencies flow from the Supabase client through AuthRepository into the habit, friends,
 * filter-upload and verification classes. Hilt builds them in parameter order, so no manual call
 * order is needed.
 */
package com.jalletia.android.di

import android.content.Context
import com.jalletia.android.activity.ActivityRepository
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.FriendsService
import com.jalletia.android.data.HabitRepository
import com.jalletia.android.data.LocalHabitStore
import com.jalletia.android.data.SupabaseConfig
import com.jalletia.android.data.UserProfileCache
import com.jalletia.android.data.verification.SharedVerificationClient
import com.jalletia.android.data.verification.VerificationJobQueue
import com.jalletia.android.filter.FilterUploader
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.github.jan.supabase.SupabaseClient
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides @Singleton
    fun json(): Json = Json(from = Json.Default) {
        // Unknown fields in incoming JSON are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // A property left at its default, such as a null matchedHabitId, is still written out
        // rather than omitted.
        encodeDefaults = true
        // camelCase property names map to snake_case keys both ways, so matchedHabitId is read and
        // written as matched_habit_id.
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    @Provides @Singleton
    fun supabase(): SupabaseClient = SupabaseConfig.create()

    @Provides @Singleton
    fun auth(client: SupabaseClient): AuthRepository = AuthRepository(client)

    @Provides @Singleton
    fun localStore(@ApplicationContext ctx: Context, json: Json): LocalHabitStore =
        LocalHabitStore(ctx, json)

    @Provides @Singleton
    fun habitRepo(local: LocalHabitStore, client: SupabaseClient, auth: AuthRepository): HabitRepository =
        HabitRepository(local, client, auth)

    @Provides @Singleton
    fun profileCache(@ApplicationContext ctx: Context): UserProfileCache =
        UserProfileCache(ctx)

    @Provides @Singleton
    fun friendsService(client: SupabaseClient, auth: AuthRepository): FriendsService =
        FriendsService(client, auth)

    @Provides @Singleton
    fun filterUploader(
        @ApplicationContext ctx: Context,
        client: SupabaseClient,
        auth: AuthRepository,
        activity: ActivityRepository,
    ): FilterUploader = FilterUploader(ctx, client, auth, activity)

    @Provides @Singleton
    fun verificationClient(client: SupabaseClient): SharedVerificationClient =
        SharedVerificationClient(client)

    /**
     * The queue shares the same Json, habit repository and auth instances as the rest of the app,
     * so anything it serializes follows the snake_case settings above.
     */
    @Provides @Singleton
    fun verificationJobQueue(
        @ApplicationContext ctx: Context,
        client: SharedVerificationClient,
        repo: HabitRepository,
        auth: AuthRepository,
        json: Json,
    ): VerificationJobQueue = VerificationJobQueue(ctx, client, repo, auth, json)
}
