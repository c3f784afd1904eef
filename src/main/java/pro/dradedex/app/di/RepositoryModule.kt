/*
 * Tells Hilt which implementation to hand out for each of the five domain repository interfaces.
 * Each @Binds method only maps a type and creates no object itself, so every Impl must be
 * constructible by Hilt. @Singleton scoping gives every injection point in the app the same
 * repository instance.
 */
package pro.dradedex.app.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import pro.dradedex.app.data.repository.AuthRepositoryImpl
import pro.dradedex.app.data.repository.DashboardRepositoryImpl
import pro.dradedex.app.data.repository.DeviceRepositoryImpl
import pro.dradedex.app.data.repository.ServerRepositoryImpl
import pro.dradedex.app.data.repository.SubscriptionRepositoryImpl
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.domain.repository.DeviceRepository
import pro.dradedex.app.domain.repository.ServerRepository
import pro.dradedex.app.domain.repository.SubscriptionRepository

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    /**
     * Binding the interface lets callers depend only on AuthRepository. Replacing the
     * implementation means changing the parameter type here and nothing at the injection sites.
     */
    @Binds
    @Singleton
    abstract fun bindAuthRepository(impl: AuthRepositoryImpl): AuthRepository

    @Binds
    @Singleton
    abstract fun bindDashboardRepository(impl: DashboardRepositoryImpl): DashboardRepository

    @Binds
    @Singleton
    abstract fun bindDeviceRepository(impl: DeviceRepositoryImpl): DeviceRepository

    @Binds
    @Singleton
    abstract fun bindServerRepository(impl: ServerRepositoryImpl): ServerRepository

    @Binds
    @Singleton
    abstract fun bindSubscriptionRepository(impl: SubscriptionRepositoryImpl): SubscriptionRepository
}
