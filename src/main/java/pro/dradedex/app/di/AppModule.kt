/*
 * Provides app-wide singletons for encrypted preferences and the SecureStorage built on them, plus
 * three named coroutine dispatchers. SecureStorage receives the "secure"-qualified preferences, so
 * every consumer of it reads and writes the same encrypted file.
 */
package pro.dradedex.app.di

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import pro.dradedex.app.data.local.SecureStorage

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Named("secure")
    @Singleton
    fun provideEncryptedSharedPreferences(
        @ApplicationContext context: Context,
    ): SharedPreferences {
        // The master key lives in the Android Keystore; AES256_GCM is the key scheme the
        // security-crypto library requires.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Keys use deterministic AES256_SIV, so a given key name always maps to the same stored
        // entry; renaming the file would leave earlier saved values unreachable.
        return EncryptedSharedPreferences.create(
            context,
            "dradedex_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    @Provides
    @Singleton
    fun provideSecureStorage(@Named("secure") prefs: SharedPreferences): SecureStorage {
        return SecureStorage(prefs)
    }

    /**
     * The three dispatchers are not scoped, but each returns the same global Dispatchers object
     * anyway.
     */
    @Provides
    @Named("io")
    fun provideIoDispatcher(): CoroutineDispatcher {
        return Dispatchers.IO
    }

    @Provides
    @Named("main")
    fun provideMainDispatcher(): CoroutineDispatcher {
        return Dispatchers.Main
    }

    @Provides
    @Named("default")
    fun provideDefaultDispatcher(): CoroutineDispatcher {
        return Dispatchers.Default
    }
}
