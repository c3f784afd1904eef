/*
 * Wires the app's objects for a tree of Hilt components. A single SingletonComponentImpl, made
 * from an ApplicationContextModule, owns one provider per app-wide object. The child components
 * for retained activity state, activities, fragments, views, view models and services each keep a
 * reference back to it so they can reach those objects. Each singleton provider is a
 * SwitchingProvider holding an integer id: its get() switches on that id, builds the matching
 * object and pulls that object's own inputs through the component's other providers, so nothing is
 * built until something first asks for it. DoubleCheck wrapping makes most objects built once and
 * then shared. Activities receive their fields through the inject methods, and view models are
 * found by class-name key in two maps that list the same eleven classes.
 */
package io.nekohasekai.sfa;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kotlinx.serialization.json.Json;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import pro.dradedex.app.api.ApiDomainPool;
import pro.dradedex.app.auth.SessionManager;
import pro.dradedex.app.auth.email.EmailAuthService;
import pro.dradedex.app.auth.google.GoogleAuthService;
import pro.dradedex.app.auth.qr.QrAuthService;
import pro.dradedex.app.auth.telegram.TelegramAuthService;
import pro.dradedex.app.auth.telegram.TelegramDeepLinkAuthService;
import pro.dradedex.app.billing.BillingAvailabilityChecker;
import pro.dradedex.app.data.api.AuthInterceptor;
import pro.dradedex.app.data.api.FailoverInterceptor;
import pro.dradedex.app.data.api.TokenAuthenticator;
import pro.dradedex.app.data.api.TokenRefreshApi;
import pro.dradedex.app.data.api.TokenRefreshCoordinator;
import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.data.local.BypassPolicyStore;
import pro.dradedex.app.data.local.DeviceIdentity;
import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.data.repository.AuthRepositoryImpl;
import pro.dradedex.app.data.repository.BypassPolicyRepository;
import pro.dradedex.app.data.repository.DashboardRepositoryImpl;
import pro.dradedex.app.data.repository.DeviceRepositoryImpl;
import pro.dradedex.app.data.repository.ServerRepositoryImpl;
import pro.dradedex.app.data.repository.SubscriptionRepositoryImpl;
import pro.dradedex.app.di.AppModule_ProvideEncryptedSharedPreferencesFactory;
import pro.dradedex.app.di.AppModule_ProvideIoDispatcherFactory;
import pro.dradedex.app.di.AppModule_ProvideSecureStorageFactory;
import pro.dradedex.app.di.AuthModule_ProvideDeviceUtilsFactory;
import pro.dradedex.app.di.AuthModule_ProvideEmailAuthServiceFactory;
import pro.dradedex.app.di.AuthModule_ProvideGoogleAuthServiceFactory;
import pro.dradedex.app.di.AuthModule_ProvideLibboxAuthServiceProviderFactory;
import pro.dradedex.app.di.AuthModule_ProvideLibboxSecureTokenStoreFactory;
import pro.dradedex.app.di.AuthModule_ProvideQrAuthServiceFactory;
import pro.dradedex.app.di.AuthModule_ProvideTelegramAuthServiceFactory;
import pro.dradedex.app.di.AuthModule_ProvideTelegramDeepLinkAuthServiceFactory;
import pro.dradedex.app.di.NetworkModule_ProvideAuthInterceptorFactory;
import pro.dradedex.app.di.NetworkModule_ProvideConnectionPoolFactory;
import pro.dradedex.app.di.NetworkModule_ProvideFailoverInterceptorFactory;
import pro.dradedex.app.di.NetworkModule_ProvideJsonFactory;
import pro.dradedex.app.di.NetworkModule_ProvideOkHttpClientFactory;
import pro.dradedex.app.di.NetworkModule_ProvideRefreshOkHttpClientFactory;
import pro.dradedex.app.di.NetworkModule_ProvideRetrofitFactory;
import pro.dradedex.app.di.NetworkModule_ProvideTokenAuthenticatorFactory;
import pro.dradedex.app.di.NetworkModule_ProvideTokenRefreshApiFactory;
import pro.dradedex.app.di.NetworkModule_ProvideDradeDexApiFactory;
import pro.dradedex.app.domain.repository.AuthRepository;
import pro.dradedex.app.domain.repository.DashboardRepository;
import pro.dradedex.app.domain.repository.ServerRepository;
import pro.dradedex.app.domain.repository.SubscriptionRepository;
import pro.dradedex.app.push.PushHandler;
import pro.dradedex.app.push.PushTokenManager;
import pro.dradedex.app.service.ConnectionLogger;
import pro.dradedex.app.service.LibboxAuthServiceProvider;
import pro.dradedex.app.service.LibboxSecureTokenStore;
import pro.dradedex.app.service.ProfileBridge;
import pro.dradedex.app.service.PurgeCoordinator;
import pro.dradedex.app.service.TokenRefreshAlarmManager;
import pro.dradedex.app.service.TunOwnershipSupervisor;
import pro.dradedex.app.service.VpnConnectionManager;
import pro.dradedex.app.service.VpnCredentialManager;
import pro.dradedex.app.ui.account.AccountViewModel;
import pro.dradedex.app.ui.account.AccountViewModel_HiltModules;
import pro.dradedex.app.ui.account.AccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.account.AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.account.LinkedAccountsViewModel;
import pro.dradedex.app.ui.account.LinkedAccountsViewModel_HiltModules;
import pro.dradedex.app.ui.account.LinkedAccountsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.account.LinkedAccountsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.devices.DevicesViewModel;
import pro.dradedex.app.ui.devices.DevicesViewModel_HiltModules;
import pro.dradedex.app.ui.devices.DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.devices.DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.home.HomeViewModel;
import pro.dradedex.app.ui.home.HomeViewModel_HiltModules;
import pro.dradedex.app.ui.home.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.home.HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.login.LoginActivity;
import pro.dradedex.app.ui.login.LoginActivity_MembersInjector;
import pro.dradedex.app.ui.login.LoginViewModel;
import pro.dradedex.app.ui.login.LoginViewModel_HiltModules;
import pro.dradedex.app.ui.login.LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.login.LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.login.QrScannerActivity;
import pro.dradedex.app.ui.login.QrScannerActivity_MembersInjector;
import pro.dradedex.app.ui.main.MainActivity;
import pro.dradedex.app.ui.main.MainActivity_MembersInjector;
import pro.dradedex.app.ui.payment.PaymentViewModel;
import pro.dradedex.app.ui.payment.PaymentViewModel_HiltModules;
import pro.dradedex.app.ui.payment.PaymentViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.payment.PaymentViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.servers.ServersViewModel;
import pro.dradedex.app.ui.servers.ServersViewModel_HiltModules;
import pro.dradedex.app.ui.servers.ServersViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.servers.ServersViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.settings.BypassSettingsViewModel;
import pro.dradedex.app.ui.settings.BypassSettingsViewModel_HiltModules;
import pro.dradedex.app.ui.settings.BypassSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.settings.BypassSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.settings.SettingsViewModel;
import pro.dradedex.app.ui.settings.SettingsViewModel_HiltModules;
import pro.dradedex.app.ui.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.splash.SplashActivity;
import pro.dradedex.app.ui.statistics.StatisticsViewModel;
import pro.dradedex.app.ui.statistics.StatisticsViewModel_HiltModules;
import pro.dradedex.app.ui.statistics.StatisticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.statistics.StatisticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.ui.support.SupportChatViewModel;
import pro.dradedex.app.ui.support.SupportChatViewModel_HiltModules;
import pro.dradedex.app.ui.support.SupportChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import pro.dradedex.app.ui.support.SupportChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import pro.dradedex.app.util.DeviceUtils;

import retrofit2.Retrofit;

/**
 * Entry point to the graph. The private constructor leaves builder() as the only way in, and each
 * builder() call returns a fresh Builder with no module set.
 */
public final class DaggerApplication_HiltComponents_SingletonC {
  private DaggerApplication_HiltComponents_SingletonC() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one module the graph needs. The setter rejects null at once through
   * Preconditions.checkNotNull, and build() fails through checkBuilderRequirement if the setter
   * was never called, so every component made here has a context source for the cases that call
   * provideContext.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Each call creates a new SingletonComponentImpl with its own empty caches, so two calls would
     * give two unrelated copies of every cached object.
     */
    public Application_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonComponentImpl(applicationContextModule);
    }
  }

  /**
   * App-wide component. It keeps the module for later Context lookups and one provider field per
   * binding, and it serves both the accessor methods below and the SwitchingProviders of child
   * components, which read these fields directly.
   */
  private static final class SingletonComponentImpl extends Application_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * Alias of this, handed to the static nested SwitchingProvider and builder classes because
     * they cannot reach the outer instance implicitly; through it the provider for one id reads
     * the fields that hold the others.
     */
    private final SingletonComponentImpl singletonComponentImpl = this;

    /**
     * Every provider field is set once, inside initialize or initialize2, and never reassigned. A
     * field that was still null when a get() reached it would throw NullPointerException, which is
     * why the constructor runs both methods before the component is handed out.
     */
    private Provider<SharedPreferences> provideEncryptedSharedPreferencesProvider;

    private Provider<SecureStorage> provideSecureStorageProvider;

    private Provider<Json> provideJsonProvider;

    private Provider<DeviceIdentity> deviceIdentityProvider;

    private Provider<AuthInterceptor> provideAuthInterceptorProvider;

    private Provider<ApiDomainPool> apiDomainPoolProvider;

    private Provider<FailoverInterceptor> provideFailoverInterceptorProvider;

    private Provider<ConnectionPool> provideConnectionPoolProvider;

    /**
     * Second OkHttpClient binding, separate from provideOkHttpClientProvider. Id 13 builds a
     * client from only the failover interceptor and the shared pool, and TokenRefreshApi (id 12)
     * is its only consumer.
     */
    private Provider<OkHttpClient> provideRefreshOkHttpClientProvider;

    /**
     * The coordinator's case does not call get() on this field. It passes the provider object
     * itself to TokenRefreshCoordinator, so the refresh API and its client are built the first
     * time the coordinator asks for them.
     */
    private Provider<TokenRefreshApi> provideTokenRefreshApiProvider;

    private Provider<LibboxSecureTokenStore> provideLibboxSecureTokenStoreProvider;

    private Provider<LibboxAuthServiceProvider> provideLibboxAuthServiceProvider;

    private Provider<SessionManager> sessionManagerProvider;

    private Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider;

    private Provider<TokenAuthenticator> provideTokenAuthenticatorProvider;

    /**
     * Main client, id 2. Retrofit (id 1) is built on this client, so every call through
     * DradeDexApi passes the auth interceptor, the failover interceptor and the token
     * authenticator given to it.
     */
    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    private Provider<DradeDexApi> provideDradeDexApiProvider;

    private Provider<BypassPolicyStore> bypassPolicyStoreProvider;

    private Provider<ProfileBridge> profileBridgeProvider;

    private Provider<DeviceUtils> provideDeviceUtilsProvider;

    private Provider<TelegramAuthService> provideTelegramAuthServiceProvider;

    private Provider<GoogleAuthService> provideGoogleAuthServiceProvider;

    private Provider<EmailAuthService> provideEmailAuthServiceProvider;

    private Provider<QrAuthService> provideQrAuthServiceProvider;

    private Provider<PushTokenManager> pushTokenManagerProvider;

    /**
     * Raw, uncached provider for id 22, so each get() on it would build a new AuthRepositoryImpl.
     * Every consumer here reads bindAuthRepositoryProvider instead, which wraps this one and keeps
     * a single instance.
     */
    private Provider<AuthRepositoryImpl> authRepositoryImplProvider;

    /**
     * Cached view of authRepositoryImplProvider, typed as the AuthRepository interface. The
     * dashboard, server and subscription repositories use the same pairing of a raw provider and a
     * bound provider.
     */
    private Provider<AuthRepository> bindAuthRepositoryProvider;

    private Provider<VpnCredentialManager> vpnCredentialManagerProvider;

    private Provider<ConnectionLogger> connectionLoggerProvider;

    private Provider<DashboardRepositoryImpl> dashboardRepositoryImplProvider;

    private Provider<DashboardRepository> bindDashboardRepositoryProvider;

    private Provider<TokenRefreshAlarmManager> tokenRefreshAlarmManagerProvider;

    private Provider<TunOwnershipSupervisor> tunOwnershipSupervisorProvider;

    private Provider<PurgeCoordinator> purgeCoordinatorProvider;

    private Provider<VpnConnectionManager> vpnConnectionManagerProvider;

    private Provider<ServerRepositoryImpl> serverRepositoryImplProvider;

    private Provider<ServerRepository> bindServerRepositoryProvider;

    private Provider<SubscriptionRepositoryImpl> subscriptionRepositoryImplProvider;

    private Provider<SubscriptionRepository> bindSubscriptionRepositoryProvider;

    private Provider<PushHandler> pushHandlerProvider;

    private Provider<BillingAvailabilityChecker> billingAvailabilityCheckerProvider;

    private Provider<DeviceRepositoryImpl> deviceRepositoryImplProvider;

    private Provider<BypassPolicyRepository> bypassPolicyRepositoryProvider;

    private Provider<TelegramDeepLinkAuthService> provideTelegramDeepLinkAuthServiceProvider;

    /**
     * Installs providers only and builds no objects, so construction is cheap; the first accessor
     * or injection that calls get() does the real work. applicationContextModule is read later,
     * inside get() for ids such as 5, 17 and 18, to obtain the Context.
     */
    private SingletonComponentImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);

    }

    /**
     * Sets the providers for ids 0 to 19 and 23 to 27. The order of assignment neither follows the
     * ids nor needs to follow the dependencies: DoubleCheck.provider only wraps its argument, and
     * a SwitchingProvider looks up sibling fields only inside get(), by which time both initialize
     * methods have finished.
     */
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Id 5, the encrypted SharedPreferences, is a shared root. SecureStorage (4), DeviceIdentity
      // (6), ProfileBridge (18), PushTokenManager (28), ServerRepositoryImpl (34),
      // SettingsViewModel and secureSharedPreferences() all receive this one instance.
      this.provideEncryptedSharedPreferencesProvider = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(singletonComponentImpl, 5));
      this.provideSecureStorageProvider = DoubleCheck.provider(new SwitchingProvider<SecureStorage>(singletonComponentImpl, 4));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonComponentImpl, 7));
      this.deviceIdentityProvider = DoubleCheck.provider(new SwitchingProvider<DeviceIdentity>(singletonComponentImpl, 6));
      this.provideAuthInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<AuthInterceptor>(singletonComponentImpl, 3));
      this.apiDomainPoolProvider = DoubleCheck.provider(new SwitchingProvider<ApiDomainPool>(singletonComponentImpl, 9));
      this.provideFailoverInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<FailoverInterceptor>(singletonComponentImpl, 8));
      // One ConnectionPool (id 14) goes to both OkHttpClients, AuthRepositoryImpl,
      // VpnConnectionManager, LoginActivity and connectionPool(), so all of them work with the
      // same pool object.
      this.provideConnectionPoolProvider = DoubleCheck.provider(new SwitchingProvider<ConnectionPool>(singletonComponentImpl, 14));
      this.provideRefreshOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonComponentImpl, 13));
      this.provideTokenRefreshApiProvider = DoubleCheck.provider(new SwitchingProvider<TokenRefreshApi>(singletonComponentImpl, 12));
      this.provideLibboxSecureTokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<LibboxSecureTokenStore>(singletonComponentImpl, 16));
      this.provideLibboxAuthServiceProvider = DoubleCheck.provider(new SwitchingProvider<LibboxAuthServiceProvider>(singletonComponentImpl, 15));
      this.sessionManagerProvider = DoubleCheck.provider(new SwitchingProvider<SessionManager>(singletonComponentImpl, 17));
      // TokenRefreshCoordinator (id 11) is cached, so TokenAuthenticator (id 10) and
      // AuthRepositoryImpl (id 22) share one coordinator.
      this.tokenRefreshCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<TokenRefreshCoordinator>(singletonComponentImpl, 11));
      this.provideTokenAuthenticatorProvider = DoubleCheck.provider(new SwitchingProvider<TokenAuthenticator>(singletonComponentImpl, 10));
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonComponentImpl, 2));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonComponentImpl, 1));
      this.provideDradeDexApiProvider = DoubleCheck.provider(new SwitchingProvider<DradeDexApi>(singletonComponentImpl, 0));
      this.bypassPolicyStoreProvider = DoubleCheck.provider(new SwitchingProvider<BypassPolicyStore>(singletonComponentImpl, 19));
      this.profileBridgeProvider = DoubleCheck.provider(new SwitchingProvider<ProfileBridge>(singletonComponentImpl, 18));
      this.provideDeviceUtilsProvider = DoubleCheck.provider(new SwitchingProvider<DeviceUtils>(singletonComponentImpl, 24));
      this.provideTelegramAuthServiceProvider = DoubleCheck.provider(new SwitchingProvider<TelegramAuthService>(singletonComponentImpl, 23));
      this.provideGoogleAuthServiceProvider = DoubleCheck.provider(new SwitchingProvider<GoogleAuthService>(singletonComponentImpl, 25));
      this.provideEmailAuthServiceProvider = DoubleCheck.provider(new SwitchingProvider<EmailAuthService>(singletonComponentImpl, 26));
      this.provideQrAuthServiceProvider = DoubleCheck.provider(new SwitchingProvider<QrAuthService>(singletonComponentImpl, 27));
    }

    /**
     * Sets the providers for ids 20 to 22 and 28 to 40, including the four repository bindings
     * that each need a raw provider and a cached one.
     */
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.pushTokenManagerProvider = DoubleCheck.provider(new SwitchingProvider<PushTokenManager>(singletonComponentImpl, 28));
      // Left unwrapped and assigned before the next line, because DoubleCheck.provider takes the
      // field's current value. Swapping the two lines would hand null to DoubleCheck.provider
      // instead of this provider.
      this.authRepositoryImplProvider = new SwitchingProvider<>(singletonComponentImpl, 22);
      // The raw cast lets a provider of AuthRepositoryImpl serve as one of AuthRepository.
      // DoubleCheck then caches the first AuthRepositoryImpl built, and VpnConnectionManager,
      // VpnCredentialManager, PushHandler and the view models all share it.
      this.bindAuthRepositoryProvider = DoubleCheck.provider((Provider) authRepositoryImplProvider);
      this.vpnCredentialManagerProvider = DoubleCheck.provider(new SwitchingProvider<VpnCredentialManager>(singletonComponentImpl, 21));
      this.connectionLoggerProvider = DoubleCheck.provider(new SwitchingProvider<ConnectionLogger>(singletonComponentImpl, 29));
      // Same raw-then-cached pattern as the auth repository, here for DashboardRepositoryImpl (id
      // 30); ids 34 and 36 below follow it too.
      this.dashboardRepositoryImplProvider = new SwitchingProvider<>(singletonComponentImpl, 30);
      this.bindDashboardRepositoryProvider = DoubleCheck.provider((Provider) dashboardRepositoryImplProvider);
      this.tokenRefreshAlarmManagerProvider = DoubleCheck.provider(new SwitchingProvider<TokenRefreshAlarmManager>(singletonComponentImpl, 31));
      this.tunOwnershipSupervisorProvider = DoubleCheck.provider(new SwitchingProvider<TunOwnershipSupervisor>(singletonComponentImpl, 32));
      this.purgeCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<PurgeCoordinator>(singletonComponentImpl, 33));
      // VpnConnectionManager is id 20 but is assigned after its inputs. Position matters only for
      // a raw provider that a DoubleCheck on the following line wraps.
      this.vpnConnectionManagerProvider = DoubleCheck.provider(new SwitchingProvider<VpnConnectionManager>(singletonComponentImpl, 20));
      this.serverRepositoryImplProvider = new SwitchingProvider<>(singletonComponentImpl, 34);
      this.bindServerRepositoryProvider = DoubleCheck.provider((Provider) serverRepositoryImplProvider);
      this.subscriptionRepositoryImplProvider = new SwitchingProvider<>(singletonComponentImpl, 36);
      this.bindSubscriptionRepositoryProvider = DoubleCheck.provider((Provider) subscriptionRepositoryImplProvider);
      this.pushHandlerProvider = DoubleCheck.provider(new SwitchingProvider<PushHandler>(singletonComponentImpl, 35));
      this.billingAvailabilityCheckerProvider = DoubleCheck.provider(new SwitchingProvider<BillingAvailabilityChecker>(singletonComponentImpl, 37));
      // DeviceRepositoryImpl (38) is cached and handed out as the concrete class, with no
      // interface binding. AccountViewModel, DevicesViewModel and StatisticsViewModel receive this
      // instance.
      this.deviceRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<DeviceRepositoryImpl>(singletonComponentImpl, 38));
      this.bypassPolicyRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<BypassPolicyRepository>(singletonComponentImpl, 39));
      this.provideTelegramDeepLinkAuthServiceProvider = DoubleCheck.provider(new SwitchingProvider<TelegramDeepLinkAuthService>(singletonComponentImpl, 40));
    }

    /**
     * Application has no injected members in this graph, so the body is empty.
     */
    @Override
    public void injectApplication(Application application) {
    }

    /**
     * No value is bound for this flag, so the method returns an empty set.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return Collections.<Boolean>emptySet();
    }

    /**
     * Returns a new builder on each call. The caller must set a SavedStateHandleHolder before
     * build(), and every retained component made this way shares this singleton component.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedComponentBuilderImpl(singletonComponentImpl);
    }

    /**
     * Returns a new builder on each call; services get a ServiceComponentImpl that holds only a
     * reference back to this component.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceComponentBuilderImpl(singletonComponentImpl);
    }

    /**
     * The first call builds the main network chain depth first. Id 0 asks for Retrofit (1), which
     * asks for the client (2) and Json (7). The client pulls AuthInterceptor (3, needing
     * SecureStorage 4, prefs 5 and DeviceIdentity 6), FailoverInterceptor (8, needing
     * ApiDomainPool 9), TokenAuthenticator (10, needing coordinator 11, LibboxAuthServiceProvider
     * 15 with its store 16, and SessionManager 17) and the pool (14). Ids 12 and 13 stay unbuilt
     * because the coordinator holds only their provider. Later calls return the cached API.
     */
    @Override
    public DradeDexApi dradeDexApi() {
      return provideDradeDexApiProvider.get();
    }

    /**
     * Like every accessor here, this returns the cached instance, so callers outside the graph get
     * the same object that AuthInterceptor, the repositories and the view models received.
     */
    @Override
    public SecureStorage secureStorage() {
      return provideSecureStorageProvider.get();
    }

    @Override
    public ProfileBridge profileBridge() {
      return profileBridgeProvider.get();
    }

    @Override
    public DeviceIdentity deviceIdentity() {
      return deviceIdentityProvider.get();
    }

    /**
     * Exposes the one pool that both OkHttpClients were given.
     */
    @Override
    public ConnectionPool connectionPool() {
      return provideConnectionPoolProvider.get();
    }

    /**
     * Returns the same cached object as authServiceProvider() below, because both accessors read
     * provideLibboxAuthServiceProvider.
     */
    @Override
    public LibboxAuthServiceProvider libboxAuthServiceProvider() {
      return provideLibboxAuthServiceProvider.get();
    }

    /**
     * The first call is the most expensive one in this component. VpnConnectionManager takes
     * fifteen arguments, and fetching them builds the network chain, AuthRepositoryImpl with its
     * four login services and PushTokenManager, the credential manager, the dashboard repository,
     * the alarm manager, and TunOwnershipSupervisor with PurgeCoordinator, unless an earlier call
     * already built them.
     */
    @Override
    public VpnConnectionManager vpnConnectionManager() {
      return vpnConnectionManagerProvider.get();
    }

    /**
     * Goes through the cached bind provider, so callers get the same ServerRepositoryImpl that
     * HomeViewModel and ServersViewModel hold.
     */
    @Override
    public ServerRepository serverRepository() {
      return bindServerRepositoryProvider.get();
    }

    /**
     * Same PushTokenManager instance that AuthRepositoryImpl received when it was built.
     */
    @Override
    public PushTokenManager pushTokenManager() {
      return pushTokenManagerProvider.get();
    }

    /**
     * The first call builds the subscription repository if nothing else has built it yet, and
     * reuses the cached auth and dashboard repositories.
     */
    @Override
    public PushHandler pushHandler() {
      return pushHandlerProvider.get();
    }

    /**
     * Reads the cached binding rather than authRepositoryImplProvider, so it never creates a
     * second AuthRepositoryImpl.
     */
    @Override
    public AuthRepository authRepository() {
      return bindAuthRepositoryProvider.get();
    }

    @Override
    public LibboxAuthServiceProvider authServiceProvider() {
      return provideLibboxAuthServiceProvider.get();
    }

    @Override
    public VpnCredentialManager vpnCredentialManager() {
      return vpnCredentialManagerProvider.get();
    }

    @Override
    public TokenRefreshAlarmManager tokenRefreshAlarmManager() {
      // Same alarm manager instance that VpnConnectionManager holds.
      return tokenRefreshAlarmManagerProvider.get();
    }

    @Override
    public SessionManager sessionManager() {
      // One SessionManager is shared by the token authenticator, the coordinator,
      // VpnConnectionManager, AuthRepositoryImpl, MainActivity and LoginActivity.
      return sessionManagerProvider.get();
    }

    @Override
    public TunOwnershipSupervisor tunOwnershipSupervisor() {
      // Same supervisor instance that PurgeCoordinator and VpnConnectionManager were given.
      return tunOwnershipSupervisorProvider.get();
    }

    /**
     * Returns the SharedPreferences instance that SecureStorage, DeviceIdentity and the other id 5
     * consumers hold, so writes through this accessor and through them go to one object.
     */
    @Override
    public SharedPreferences secureSharedPreferences() {
      return provideEncryptedSharedPreferencesProvider.get();
    }

    /**
     * One provider class serves all 41 singleton bindings, and the id fixed at construction picks
     * the switch case. The class does no caching itself, so each get() builds a new object;
     * sharing comes only from the DoubleCheck wrapper or the bind provider around it.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonComponentImpl singletonComponentImpl;

      /**
       * Must equal one of the case labels 0 to 40 below. The number is only a label and has no
       * link to the order of the fields.
       */
      private final int id;

      SwitchingProvider(SingletonComponentImpl singletonComponentImpl, int id) {
        this.singletonComponentImpl = singletonComponentImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Each case reads its inputs from other provider fields through get(), so building one
        // object first builds any input that is not yet cached. Java evaluates arguments left to
        // right, and that fixes the order in which those inputs are built.
        switch (id) {
          case 0: // pro.dradedex.app.data.api.DradeDexApi 
          return (T) NetworkModule_ProvideDradeDexApiFactory.provideDradeDexApi(singletonComponentImpl.provideRetrofitProvider.get());

          case 1: // retrofit2.Retrofit 
          // Built on the main client from id 2, not on the refresh client from id 13, and given
          // the shared Json from id 7, which TokenRefreshApi, DeviceIdentity and ProfileBridge
          // also receive.
          return (T) NetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonComponentImpl.provideOkHttpClientProvider.get(), singletonComponentImpl.provideJsonProvider.get());

          case 2: // okhttp3.OkHttpClient 
          // Constructing this client builds the whole token-refresh graph through
          // TokenAuthenticator: SecureStorage, SessionManager, LibboxAuthServiceProvider and more.
          // The first dradeDexApi() call therefore does that work once.
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(singletonComponentImpl.provideAuthInterceptorProvider.get(), singletonComponentImpl.provideFailoverInterceptorProvider.get(), singletonComponentImpl.provideTokenAuthenticatorProvider.get(), singletonComponentImpl.provideConnectionPoolProvider.get());

          case 3: // pro.dradedex.app.data.api.AuthInterceptor 
          // Both inputs are cached, so the interceptor holds the same SecureStorage and
          // DeviceIdentity objects as the repositories and view models.
          return (T) NetworkModule_ProvideAuthInterceptorFactory.provideAuthInterceptor(singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.deviceIdentityProvider.get());

          case 4: // pro.dradedex.app.data.local.SecureStorage 
          // SecureStorage wraps the id 5 prefs, so building it first builds those prefs if they
          // are not built yet.
          return (T) AppModule_ProvideSecureStorageFactory.provideSecureStorage(singletonComponentImpl.provideEncryptedSharedPreferencesProvider.get());

          case 5: // android.content.SharedPreferences 
          // The Context comes from the module given to Builder. It is fetched from the module in
          // each case that needs one and is not held in a field.
          return (T) AppModule_ProvideEncryptedSharedPreferencesFactory.provideEncryptedSharedPreferences(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule));

          case 6: // pro.dradedex.app.data.local.DeviceIdentity 
          // Built with its constructor directly, with no module method, from the shared prefs and
          // Json.
          return (T) new DeviceIdentity(singletonComponentImpl.provideEncryptedSharedPreferencesProvider.get(), singletonComponentImpl.provideJsonProvider.get());

          case 7: // kotlinx.serialization.json.Json 
          return (T) NetworkModule_ProvideJsonFactory.provideJson();

          case 8: // pro.dradedex.app.data.api.FailoverInterceptor 
          // The single FailoverInterceptor, and with it the single ApiDomainPool from id 9, goes
          // to both the main client (id 2) and the refresh client (id 13), so any state the
          // interceptor keeps is common to both clients.
          return (T) NetworkModule_ProvideFailoverInterceptorFactory.provideFailoverInterceptor(singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.apiDomainPoolProvider.get());

          case 9: // pro.dradedex.app.api.ApiDomainPool 
          return (T) new ApiDomainPool();

          case 10: // pro.dradedex.app.data.api.TokenAuthenticator 
          // The authenticator gets the cached coordinator and SessionManager, the same instances
          // that AuthRepositoryImpl receives in id 22.
          return (T) NetworkModule_ProvideTokenAuthenticatorFactory.provideTokenAuthenticator(singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.tokenRefreshCoordinatorProvider.get(), singletonComponentImpl.sessionManagerProvider.get());

          case 11: // pro.dradedex.app.data.api.TokenRefreshCoordinator 
          // The third argument is the provider itself, not its value. Building the coordinator
          // therefore does not build TokenRefreshApi (12) or the refresh client (13); they are
          // made on the coordinator's first get() and then cached by DoubleCheck.
          return (T) new TokenRefreshCoordinator(singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.deviceIdentityProvider.get(), singletonComponentImpl.provideTokenRefreshApiProvider, singletonComponentImpl.provideLibboxAuthServiceProvider.get(), singletonComponentImpl.sessionManagerProvider.get());

          case 12: // pro.dradedex.app.data.api.TokenRefreshApi 
          return (T) NetworkModule_ProvideTokenRefreshApiFactory.provideTokenRefreshApi(singletonComponentImpl.provideRefreshOkHttpClientProvider.get(), singletonComponentImpl.provideJsonProvider.get());

          case 13: // okhttp3.OkHttpClient used for token refresh
          // Receives only the failover interceptor and the shared pool. Unlike the client in id 2,
          // it is given no AuthInterceptor and no TokenAuthenticator.
          return (T) NetworkModule_ProvideRefreshOkHttpClientFactory.provideRefreshOkHttpClient(singletonComponentImpl.provideFailoverInterceptorProvider.get(), singletonComponentImpl.provideConnectionPoolProvider.get());

          case 14: // okhttp3.ConnectionPool 
          return (T) NetworkModule_ProvideConnectionPoolFactory.provideConnectionPool();

          case 15: // pro.dradedex.app.service.LibboxAuthServiceProvider 
          // Needs the token store (16), which itself wraps SecureStorage (4), so SecureStorage is
          // built before either of them.
          return (T) AuthModule_ProvideLibboxAuthServiceProviderFactory.provideLibboxAuthServiceProvider(singletonComponentImpl.provideLibboxSecureTokenStoreProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.deviceIdentityProvider.get());

          case 16: // pro.dradedex.app.service.LibboxSecureTokenStore 
          return (T) AuthModule_ProvideLibboxSecureTokenStoreFactory.provideLibboxSecureTokenStore(singletonComponentImpl.provideSecureStorageProvider.get());

          case 17: // pro.dradedex.app.auth.SessionManager 
          // Gets only the application Context and SecureStorage; being cached, it is the one
          // instance every SessionManager consumer shares.
          return (T) new SessionManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule), singletonComponentImpl.provideSecureStorageProvider.get());

          case 18: // pro.dradedex.app.service.ProfileBridge 
          // ProfileBridge receives the same BypassPolicyStore (19) that BypassPolicyRepository
          // (39) and BypassSettingsViewModel get.
          return (T) new ProfileBridge(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule), singletonComponentImpl.provideJsonProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.provideEncryptedSharedPreferencesProvider.get(), singletonComponentImpl.bypassPolicyStoreProvider.get());

          case 19: // pro.dradedex.app.data.local.BypassPolicyStore 
          return (T) new BypassPolicyStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule));

          case 20: // pro.dradedex.app.service.VpnConnectionManager 
          // Arguments are evaluated left to right, so the third argument builds
          // VpnCredentialManager (21), and its own arguments build AuthRepositoryImpl through the
          // cached binding. When the fifth argument asks for the auth repository, it gets that
          // cached object, so the repository is built once even though two paths lead to it.
          return (T) new VpnConnectionManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule), singletonComponentImpl.profileBridgeProvider.get(), singletonComponentImpl.vpnCredentialManagerProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.bindAuthRepositoryProvider.get(), singletonComponentImpl.provideLibboxAuthServiceProvider.get(), singletonComponentImpl.sessionManagerProvider.get(), singletonComponentImpl.connectionLoggerProvider.get(), singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.deviceIdentityProvider.get(), singletonComponentImpl.bindDashboardRepositoryProvider.get(), singletonComponentImpl.tokenRefreshAlarmManagerProvider.get(), singletonComponentImpl.tunOwnershipSupervisorProvider.get(), singletonComponentImpl.purgeCoordinatorProvider.get(), singletonComponentImpl.provideConnectionPoolProvider.get());

          case 21: // pro.dradedex.app.service.VpnCredentialManager 
          // The IO dispatcher is fetched straight from the module method on each construction,
          // here and in ids 28 and 35; this component keeps no provider for it.
          return (T) new VpnCredentialManager(singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.deviceIdentityProvider.get(), singletonComponentImpl.bindAuthRepositoryProvider.get(), AppModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 22: // pro.dradedex.app.data.repository.AuthRepositoryImpl 
          // Building this pulls in the four login services (23, 25, 26, 27), PushTokenManager
          // (28), the coordinator (11) and the main API. It is reached only through
          // bindAuthRepositoryProvider, so this case runs once per component.
          return (T) new AuthRepositoryImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule), singletonComponentImpl.provideConnectionPoolProvider.get(), singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.provideTelegramAuthServiceProvider.get(), singletonComponentImpl.provideGoogleAuthServiceProvider.get(), singletonComponentImpl.provideEmailAuthServiceProvider.get(), singletonComponentImpl.provideQrAuthServiceProvider.get(), singletonComponentImpl.sessionManagerProvider.get(), singletonComponentImpl.provideLibboxAuthServiceProvider.get(), singletonComponentImpl.deviceIdentityProvider.get(), singletonComponentImpl.tokenRefreshCoordinatorProvider.get(), singletonComponentImpl.pushTokenManagerProvider.get());

          case 23: // pro.dradedex.app.auth.telegram.TelegramAuthService 
          // Ids 23, 25, 26, 27 and 40 all receive the cached DeviceUtils (24), which in turn is
          // built from the cached DeviceIdentity.
          return (T) AuthModule_ProvideTelegramAuthServiceFactory.provideTelegramAuthService(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.provideDeviceUtilsProvider.get());

          case 24: // pro.dradedex.app.util.DeviceUtils 
          return (T) AuthModule_ProvideDeviceUtilsFactory.provideDeviceUtils(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule), singletonComponentImpl.deviceIdentityProvider.get());

          case 25: // pro.dradedex.app.auth.google.GoogleAuthService 
          return (T) AuthModule_ProvideGoogleAuthServiceFactory.provideGoogleAuthService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule), singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.provideDeviceUtilsProvider.get());

          case 26: // pro.dradedex.app.auth.email.EmailAuthService 
          return (T) AuthModule_ProvideEmailAuthServiceFactory.provideEmailAuthService(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideDeviceUtilsProvider.get());

          case 27: // pro.dradedex.app.auth.qr.QrAuthService 
          return (T) AuthModule_ProvideQrAuthServiceFactory.provideQrAuthService(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideDeviceUtilsProvider.get());

          case 28: // pro.dradedex.app.push.PushTokenManager 
          // Besides the API and DeviceIdentity, receives the shared prefs directly.
          return (T) new PushTokenManager(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.deviceIdentityProvider.get(), singletonComponentImpl.provideEncryptedSharedPreferencesProvider.get(), AppModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 29: // pro.dradedex.app.service.ConnectionLogger 
          // Has no inputs. It is cached, so SettingsViewModel and VpnConnectionManager share one
          // logger.
          return (T) new ConnectionLogger();

          case 30: // pro.dradedex.app.data.repository.DashboardRepositoryImpl 
          // Depends only on the API. Through bindDashboardRepositoryProvider it is shared by
          // PushHandler, VpnConnectionManager and five view models.
          return (T) new DashboardRepositoryImpl(singletonComponentImpl.provideDradeDexApiProvider.get());

          case 31: // pro.dradedex.app.service.TokenRefreshAlarmManager 
          return (T) new TokenRefreshAlarmManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule), singletonComponentImpl.provideSecureStorageProvider.get());

          case 32: // pro.dradedex.app.service.TunOwnershipSupervisor 
          // Cached, so PurgeCoordinator (33) and VpnConnectionManager receive the same supervisor.
          return (T) new TunOwnershipSupervisor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule));

          case 33: // pro.dradedex.app.service.PurgeCoordinator 
          return (T) new PurgeCoordinator(singletonComponentImpl.tunOwnershipSupervisorProvider.get());

          case 34: // pro.dradedex.app.data.repository.ServerRepositoryImpl 
          return (T) new ServerRepositoryImpl(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.provideEncryptedSharedPreferencesProvider.get());

          case 35: // pro.dradedex.app.push.PushHandler 
          // Reads the three cached repository bindings, so PushHandler acts on the same repository
          // objects as the screens.
          return (T) new PushHandler(singletonComponentImpl.bindSubscriptionRepositoryProvider.get(), singletonComponentImpl.bindAuthRepositoryProvider.get(), singletonComponentImpl.bindDashboardRepositoryProvider.get(), AppModule_ProvideIoDispatcherFactory.provideIoDispatcher());

          case 36: // pro.dradedex.app.data.repository.SubscriptionRepositoryImpl 
          return (T) new SubscriptionRepositoryImpl(singletonComponentImpl.provideDradeDexApiProvider.get());

          case 37: // pro.dradedex.app.billing.BillingAvailabilityChecker 
          return (T) new BillingAvailabilityChecker(ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponentImpl.applicationContextModule));

          case 38: // pro.dradedex.app.data.repository.DeviceRepositoryImpl 
          return (T) new DeviceRepositoryImpl(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.deviceIdentityProvider.get());

          case 39: // pro.dradedex.app.data.repository.BypassPolicyRepository 
          return (T) new BypassPolicyRepository(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.bypassPolicyStoreProvider.get());

          case 40: // pro.dradedex.app.auth.telegram.TelegramDeepLinkAuthService 
          return (T) AuthModule_ProvideTelegramDeepLinkAuthServiceFactory.provideTelegramDeepLinkAuthService(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideDeviceUtilsProvider.get());

          // Reached only if a SwitchingProvider is created with an id that has no case. Adding a
          // binding needs a field, a new id in initialize or initialize2, and a matching case
          // here.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builds the component that sits between the app component and the activities. build() fails
   * unless savedStateHandleHolder(...) was called with a non-null value.
   */
  private static final class ActivityRetainedComponentBuilderImpl implements Application_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonComponentImpl singletonComponentImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedComponentBuilderImpl(SingletonComponentImpl singletonComponentImpl) {
      this.singletonComponentImpl = singletonComponentImpl;
    }

    @Override
    public ActivityRetainedComponentBuilderImpl savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public Application_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedComponentImpl(singletonComponentImpl, savedStateHandleHolder);
    }
  }

  /**
   * Created by ActivityRetainedComponentImpl with both parents already fixed. Only the Activity
   * comes from the caller, and build() fails without it.
   */
  private static final class ActivityComponentBuilderImpl implements Application_HiltComponents.ActivityC.Builder {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private Activity activity;

    private ActivityComponentBuilderImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }

    @Override
    public ActivityComponentBuilderImpl activity(Activity activityParam) {
      this.activity = Preconditions.checkNotNull(activityParam);
      return this;
    }

    @Override
    public Application_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponentImpl(singletonComponentImpl, activityRetainedComponentImpl, activity);
    }
  }

  /**
   * Fragment builder that carries the singleton, retained and activity components. The Fragment is
   * required, and null is rejected as soon as it is passed.
   */
  private static final class FragmentComponentBuilderImpl implements Application_HiltComponents.FragmentC.Builder {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    private Fragment fragment;

    private FragmentComponentBuilderImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        ActivityComponentImpl activityComponentImpl) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;
    }

    @Override
    public FragmentComponentBuilderImpl fragment(Fragment fragmentParam) {
      this.fragment = Preconditions.checkNotNull(fragmentParam);
      return this;
    }

    @Override
    public Application_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentComponentImpl(singletonComponentImpl, activityRetainedComponentImpl, activityComponentImpl, fragment);
    }
  }

  /**
   * View builder whose component has the activity component as its nearest parent, with no
   * fragment component.
   */
  private static final class ViewComponentBuilderImpl implements Application_HiltComponents.ViewC.Builder {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    private View view;

    private ViewComponentBuilderImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        ActivityComponentImpl activityComponentImpl) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;
    }

    @Override
    public ViewComponentBuilderImpl view(View viewParam) {
      this.view = Preconditions.checkNotNull(viewParam);
      return this;
    }

    @Override
    public Application_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewComponentImpl(singletonComponentImpl, activityRetainedComponentImpl, activityComponentImpl, view);
    }
  }

  /**
   * Variant of the view builder whose component also keeps the FragmentComponentImpl that created
   * it.
   */
  private static final class ViewWithFragmentComponentBuilderImpl implements Application_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    private final FragmentComponentImpl fragmentComponentImpl;

    private View view;

    private ViewWithFragmentComponentBuilderImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        ActivityComponentImpl activityComponentImpl, FragmentComponentImpl fragmentComponentImpl) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;
      this.fragmentComponentImpl = fragmentComponentImpl;
    }

    @Override
    public ViewWithFragmentComponentBuilderImpl view(View viewParam) {
      this.view = Preconditions.checkNotNull(viewParam);
      return this;
    }

    @Override
    public Application_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentComponentImpl(singletonComponentImpl, activityRetainedComponentImpl, activityComponentImpl, fragmentComponentImpl, view);
    }
  }

  /**
   * Both inputs are required. build() checks the SavedStateHandle first, so when both are missing
   * the failure names SavedStateHandle.
   */
  private static final class ViewModelComponentBuilderImpl implements Application_HiltComponents.ViewModelC.Builder {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelComponentBuilderImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }

    @Override
    public ViewModelComponentBuilderImpl savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelComponentBuilderImpl viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public Application_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelComponentImpl(singletonComponentImpl, activityRetainedComponentImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Service builder; the Service is required and must be non-null.
   */
  private static final class ServiceComponentBuilderImpl implements Application_HiltComponents.ServiceC.Builder {
    private final SingletonComponentImpl singletonComponentImpl;

    private Service service;

    private ServiceComponentBuilderImpl(SingletonComponentImpl singletonComponentImpl) {
      this.singletonComponentImpl = singletonComponentImpl;
    }

    @Override
    public ServiceComponentBuilderImpl service(Service serviceParam) {
      this.service = Preconditions.checkNotNull(serviceParam);
      return this;
    }

    @Override
    public Application_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceComponentImpl(singletonComponentImpl, service);
    }
  }

  /**
   * Holds references to all of its ancestors and declares no bindings or inject methods of its
   * own.
   */
  private static final class ViewWithFragmentComponentImpl extends Application_HiltComponents.ViewWithFragmentC {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    private final FragmentComponentImpl fragmentComponentImpl;

    private final ViewWithFragmentComponentImpl viewWithFragmentComponentImpl = this;

    private ViewWithFragmentComponentImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        ActivityComponentImpl activityComponentImpl, FragmentComponentImpl fragmentComponentImpl,
        View viewParam) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;
      this.fragmentComponentImpl = fragmentComponentImpl;


    }
  }

  /**
   * Keeps its three parents. Fragments resolve view models through the activity's factory and can
   * build ViewWithFragment components that carry all four levels.
   */
  private static final class FragmentComponentImpl extends Application_HiltComponents.FragmentC {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    private final FragmentComponentImpl fragmentComponentImpl = this;

    private FragmentComponentImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        ActivityComponentImpl activityComponentImpl, Fragment fragmentParam) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;


    }

    /**
     * Delegates to the activity component, so a fragment's factory has the same eleven keys and
     * builds its ViewModelComponent against the same retained component.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityComponentImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentComponentBuilderImpl(singletonComponentImpl, activityRetainedComponentImpl, activityComponentImpl, fragmentComponentImpl);
    }
  }

  /**
   * Holds its three parents and offers no bindings of its own.
   */
  private static final class ViewComponentImpl extends Application_HiltComponents.ViewC {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    private final ViewComponentImpl viewComponentImpl = this;

    private ViewComponentImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        ActivityComponentImpl activityComponentImpl, View viewParam) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;


    }
  }

  /**
   * Per-activity component. It answers view-model lookups, builds fragment and view components,
   * and fills activity fields from the singleton providers.
   */
  private static final class ActivityComponentImpl extends Application_HiltComponents.ActivityC {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl = this;

    private ActivityComponentImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl, Activity activityParam) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Makes a new factory on every call, pairing a freshly built key map with a new
      // ViewModelComponentBuilderImpl tied to this activity's retained component.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelComponentBuilderImpl(singletonComponentImpl, activityRetainedComponentImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Eleven class-name keys, matching the builder's capacity of 11, with the Boolean values
      // coming from each KeyModule.provide(). The same eleven names key getHiltViewModelMap, so a
      // ViewModel added to one map also needs an entry in the other.
      return LazyClassKeyMap.<Boolean>of(MapBuilder.<String, Boolean>newMapBuilder(11).put(AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AccountViewModel_HiltModules.KeyModule.provide()).put(BypassSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, BypassSettingsViewModel_HiltModules.KeyModule.provide()).put(DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DevicesViewModel_HiltModules.KeyModule.provide()).put(HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeViewModel_HiltModules.KeyModule.provide()).put(LinkedAccountsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LinkedAccountsViewModel_HiltModules.KeyModule.provide()).put(LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LoginViewModel_HiltModules.KeyModule.provide()).put(PaymentViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PaymentViewModel_HiltModules.KeyModule.provide()).put(ServersViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ServersViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).put(StatisticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, StatisticsViewModel_HiltModules.KeyModule.provide()).put(SupportChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SupportChatViewModel_HiltModules.KeyModule.provide()).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Each call gives a new builder, and so a new ViewModelComponentImpl once it is built.
      return new ViewModelComponentBuilderImpl(singletonComponentImpl, activityRetainedComponentImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentComponentBuilderImpl(singletonComponentImpl, activityRetainedComponentImpl, activityComponentImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewComponentBuilderImpl(singletonComponentImpl, activityRetainedComponentImpl, activityComponentImpl);
    }

    /**
     * SplashActivity receives nothing from this component.
     */
    @Override
    public void injectSplashActivity(SplashActivity splashActivity) {
    }

    /**
     * Calls the helper below. Its return value is ignored because the fields are set on the same
     * instance.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectQrScannerActivity(QrScannerActivity qrScannerActivity) {
      injectQrScannerActivity2(qrScannerActivity);
    }

    @Override
    public void injectLoginActivity(LoginActivity loginActivity) {
      injectLoginActivity2(loginActivity);
    }

    /**
     * Sets four fields in this order. VpnConnectionManager is fetched third, so the first
     * MainActivity injection in a fresh component builds most of the singleton graph at that
     * point, before the subscription repository is fetched; later activities get the cached
     * objects.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectSessionManager(instance, singletonComponentImpl.sessionManagerProvider.get());
      MainActivity_MembersInjector.injectBillingChecker(instance, singletonComponentImpl.billingAvailabilityCheckerProvider.get());
      MainActivity_MembersInjector.injectVpnConnectionManager(instance, singletonComponentImpl.vpnConnectionManagerProvider.get());
      MainActivity_MembersInjector.injectSubscriptionRepository(instance, singletonComponentImpl.bindSubscriptionRepositoryProvider.get());
      return instance;
    }

    private QrScannerActivity injectQrScannerActivity2(QrScannerActivity instance) {
      // Same cached QrAuthService (27) that AuthRepositoryImpl receives.
      QrScannerActivity_MembersInjector.injectQrAuthService(instance, singletonComponentImpl.provideQrAuthServiceProvider.get());
      return instance;
    }

    private LoginActivity injectLoginActivity2(LoginActivity instance) {
      // Gets the shared SessionManager and the pool that both clients use.
      LoginActivity_MembersInjector.injectSessionManager(instance, singletonComponentImpl.sessionManagerProvider.get());
      LoginActivity_MembersInjector.injectConnectionPool(instance, singletonComponentImpl.provideConnectionPoolProvider.get());
      return instance;
    }
  }

  /**
   * A new one is made by each ViewModelComponentBuilderImpl.build(). It keeps the
   * SavedStateHandle, the only per-component input any ViewModel here reads, and eleven unscoped
   * providers.
   */
  private static final class ViewModelComponentImpl extends Application_HiltComponents.ViewModelC {
    private final SavedStateHandle savedStateHandle;

    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ViewModelComponentImpl viewModelComponentImpl = this;

    /**
     * None of these providers is wrapped in DoubleCheck, so every get() constructs a new
     * ViewModel; keeping one instance per screen is left to whoever stores the result.
     */
    private Provider<AccountViewModel> accountViewModelProvider;

    private Provider<BypassSettingsViewModel> bypassSettingsViewModelProvider;

    private Provider<DevicesViewModel> devicesViewModelProvider;

    private Provider<HomeViewModel> homeViewModelProvider;

    private Provider<LinkedAccountsViewModel> linkedAccountsViewModelProvider;

    private Provider<LoginViewModel> loginViewModelProvider;

    private Provider<PaymentViewModel> paymentViewModelProvider;

    private Provider<ServersViewModel> serversViewModelProvider;

    private Provider<SettingsViewModel> settingsViewModelProvider;

    private Provider<StatisticsViewModel> statisticsViewModelProvider;

    private Provider<SupportChatViewModel> supportChatViewModelProvider;

    private ViewModelComponentImpl(SingletonComponentImpl singletonComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        SavedStateHandle savedStateHandleParam, ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonComponentImpl = singletonComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Ids 0 to 10 follow the alphabetical order of the ViewModel classes, the same order as the
      // entries in both maps.
      this.accountViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 0);
      this.bypassSettingsViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 1);
      this.devicesViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 2);
      this.homeViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 3);
      this.linkedAccountsViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 4);
      this.loginViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 5);
      this.paymentViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 6);
      this.serversViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 7);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 8);
      this.statisticsViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 9);
      this.supportChatViewModelProvider = new SwitchingProvider<>(singletonComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 10);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Built fresh on each call. Each value is the raw-cast SwitchingProvider for its class, so
      // looking up a key and calling get() creates that ViewModel with its singleton inputs.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(11).put(AccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) accountViewModelProvider)).put(BypassSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) bypassSettingsViewModelProvider)).put(DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) devicesViewModelProvider)).put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeViewModelProvider)).put(LinkedAccountsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) linkedAccountsViewModelProvider)).put(LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) loginViewModelProvider)).put(PaymentViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) paymentViewModelProvider)).put(ServersViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) serversViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(StatisticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) statisticsViewModelProvider)).put(SupportChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) supportChatViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // No ViewModel here uses assisted creation, so the map is empty.
      return Collections.<Class<?>, Object>emptyMap();
    }

    /**
     * Same id-switch scheme as the singleton SwitchingProvider, with extra references so that
     * cases can read the SavedStateHandle of their ViewModelComponentImpl.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonComponentImpl singletonComponentImpl;

      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private final ViewModelComponentImpl viewModelComponentImpl;

      private final int id;

      SwitchingProvider(SingletonComponentImpl singletonComponentImpl,
          ActivityRetainedComponentImpl activityRetainedComponentImpl,
          ViewModelComponentImpl viewModelComponentImpl, int id) {
        this.singletonComponentImpl = singletonComponentImpl;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.viewModelComponentImpl = viewModelComponentImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Every input except LoginViewModel's SavedStateHandle comes from a cached singleton
        // provider, so the ViewModels of different screens share repositories, storage and
        // VpnConnectionManager.
        switch (id) {
          case 0: // pro.dradedex.app.ui.account.AccountViewModel 
          return (T) new AccountViewModel(singletonComponentImpl.bindAuthRepositoryProvider.get(), singletonComponentImpl.bindSubscriptionRepositoryProvider.get(), singletonComponentImpl.bindDashboardRepositoryProvider.get(), singletonComponentImpl.deviceRepositoryImplProvider.get());

          case 1: // pro.dradedex.app.ui.settings.BypassSettingsViewModel 
          return (T) new BypassSettingsViewModel(singletonComponentImpl.bypassPolicyRepositoryProvider.get(), singletonComponentImpl.bypassPolicyStoreProvider.get());

          case 2: // pro.dradedex.app.ui.devices.DevicesViewModel 
          return (T) new DevicesViewModel(singletonComponentImpl.deviceRepositoryImplProvider.get(), singletonComponentImpl.deviceIdentityProvider.get());

          case 3: // pro.dradedex.app.ui.home.HomeViewModel 
          return (T) new HomeViewModel(singletonComponentImpl.bindServerRepositoryProvider.get(), singletonComponentImpl.vpnConnectionManagerProvider.get(), singletonComponentImpl.bindAuthRepositoryProvider.get(), singletonComponentImpl.bindSubscriptionRepositoryProvider.get(), singletonComponentImpl.bindDashboardRepositoryProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get());

          case 4: // pro.dradedex.app.ui.account.LinkedAccountsViewModel 
          return (T) new LinkedAccountsViewModel(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.provideGoogleAuthServiceProvider.get(), singletonComponentImpl.provideTelegramAuthServiceProvider.get());

          case 5: // pro.dradedex.app.ui.login.LoginViewModel 
          // The only case that reads the per-component SavedStateHandle.
          return (T) new LoginViewModel(viewModelComponentImpl.savedStateHandle, singletonComponentImpl.bindAuthRepositoryProvider.get(), singletonComponentImpl.provideTelegramDeepLinkAuthServiceProvider.get(), singletonComponentImpl.provideGoogleAuthServiceProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get());

          case 6: // pro.dradedex.app.ui.payment.PaymentViewModel 
          return (T) new PaymentViewModel(singletonComponentImpl.provideDradeDexApiProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.deviceIdentityProvider.get(), singletonComponentImpl.bindSubscriptionRepositoryProvider.get(), singletonComponentImpl.bindAuthRepositoryProvider.get(), singletonComponentImpl.bindDashboardRepositoryProvider.get());

          case 7: // pro.dradedex.app.ui.servers.ServersViewModel 
          return (T) new ServersViewModel(singletonComponentImpl.bindServerRepositoryProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.bindDashboardRepositoryProvider.get(), singletonComponentImpl.vpnConnectionManagerProvider.get());

          case 8: // pro.dradedex.app.ui.settings.SettingsViewModel 
          return (T) new SettingsViewModel(singletonComponentImpl.provideEncryptedSharedPreferencesProvider.get(), singletonComponentImpl.connectionLoggerProvider.get(), singletonComponentImpl.provideSecureStorageProvider.get(), singletonComponentImpl.vpnConnectionManagerProvider.get());

          case 9: // pro.dradedex.app.ui.statistics.StatisticsViewModel 
          return (T) new StatisticsViewModel(singletonComponentImpl.vpnConnectionManagerProvider.get(), singletonComponentImpl.bindAuthRepositoryProvider.get(), singletonComponentImpl.bindDashboardRepositoryProvider.get(), singletonComponentImpl.deviceRepositoryImplProvider.get());

          case 10: // pro.dradedex.app.ui.support.SupportChatViewModel 
          return (T) new SupportChatViewModel(singletonComponentImpl.bindAuthRepositoryProvider.get(), singletonComponentImpl.provideDradeDexApiProvider.get());

          // Reached only for an id outside 0 to 10.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Component that outlives single activity instances. It caches one ActivityRetainedLifecycle and
   * creates activity components that share it.
   */
  private static final class ActivityRetainedComponentImpl extends Application_HiltComponents.ActivityRetainedC {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedComponentImpl(SingletonComponentImpl singletonComponentImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonComponentImpl = singletonComponentImpl;

      initialize(savedStateHandleHolderParam);

    }

    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Wrapped in DoubleCheck, so getActivityRetainedLifecycle() returns the same object for the
      // life of this component.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonComponentImpl, activityRetainedComponentImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // New builder per call, each tied to this retained component.
      return new ActivityComponentBuilderImpl(singletonComponentImpl, activityRetainedComponentImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Single-case provider whose only binding is the retained lifecycle.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonComponentImpl singletonComponentImpl;

      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private final int id;

      SwitchingProvider(SingletonComponentImpl singletonComponentImpl,
          ActivityRetainedComponentImpl activityRetainedComponentImpl, int id) {
        this.singletonComponentImpl = singletonComponentImpl;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Holds only the singleton component and declares no bindings or inject methods of its own.
   */
  private static final class ServiceComponentImpl extends Application_HiltComponents.ServiceC {
    private final SingletonComponentImpl singletonComponentImpl;

    private final ServiceComponentImpl serviceComponentImpl = this;

    private ServiceComponentImpl(SingletonComponentImpl singletonComponentImpl, Service serviceParam) {
      this.singletonComponentImpl = singletonComponentImpl;


    }
  }
}
