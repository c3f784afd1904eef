/*
 * Exposes objects from the singleton component to services that cannot use field injection.
 * Callers typically get it through EntryPointAccessors.fromApplication and then call the accessor
 * they need. Each method returns the same binding, with the same scope, that constructor injection
 * would receive, so a service and the injected app classes share one SessionManager or
 * VpnConnectionManager.
 */
package pro.dradedex.app.di

import android.content.SharedPreferences
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.domain.repository.ServerRepository
import pro.dradedex.app.push.PushHandler
import pro.dradedex.app.push.PushTokenManager
import pro.dradedex.app.service.LibboxAuthServiceProvider
import pro.dradedex.app.service.TokenRefreshAlarmManager
import pro.dradedex.app.service.TunOwnershipSupervisor
import pro.dradedex.app.service.VpnConnectionManager
import pro.dradedex.app.service.VpnCredentialManager

/**
 * Manual access to Hilt-managed dependencies for non-@AndroidEntryPoint services.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ServiceEntryPoint {
    fun serverRepository(): ServerRepository
    fun secureStorage(): SecureStorage
    @Named("secure")
    fun secureSharedPreferences(): SharedPreferences
    fun vpnConnectionManager(): VpnConnectionManager
    fun tokenRefreshAlarmManager(): TokenRefreshAlarmManager
    fun authServiceProvider(): LibboxAuthServiceProvider
    fun authRepository(): AuthRepository
    fun libboxAuthServiceProvider(): LibboxAuthServiceProvider
    fun sessionManager(): SessionManager
    fun tunOwnershipSupervisor(): TunOwnershipSupervisor
    fun vpnCredentialManager(): VpnCredentialManager
    fun pushTokenManager(): PushTokenManager
    fun pushHandler(): PushHandler
}
