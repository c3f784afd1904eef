/*
 * Declares the app's Hilt component tree as Dagger components and subcomponents. SingletonC is the
 * root, and each builder module names one subcomponent and is installed in its parent. That gives
 * the chain SingletonC to ActivityRetainedC and ServiceC, ActivityRetainedC to ActivityC and
 * ViewModelC, ActivityC to FragmentC and ViewC, and FragmentC to ViewWithFragmentC. Each nested
 * Builder is bound to the matching Hilt builder interface, so Hilt's component managers can create
 * a child from its parent. App classes receive dependencies through the injector and entry-point
 * interfaces each component implements.
 */
package io.nekohasekai.sfa;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import pro.dradedex.app.di.AppModule;
import pro.dradedex.app.di.AuthModule;
import pro.dradedex.app.di.NetworkModule;
import pro.dradedex.app.di.RepositoryModule;
import pro.dradedex.app.di.ServiceEntryPoint;
import pro.dradedex.app.ui.account.AccountViewModel_HiltModules;
import pro.dradedex.app.ui.account.LinkedAccountsViewModel_HiltModules;
import pro.dradedex.app.ui.devices.DevicesViewModel_HiltModules;
import pro.dradedex.app.ui.home.HomeViewModel_HiltModules;
import pro.dradedex.app.ui.login.LoginActivity_GeneratedInjector;
import pro.dradedex.app.ui.login.LoginViewModel_HiltModules;
import pro.dradedex.app.ui.login.QrScannerActivity_GeneratedInjector;
import pro.dradedex.app.ui.main.MainActivity_GeneratedInjector;
import pro.dradedex.app.ui.payment.PaymentViewModel_HiltModules;
import pro.dradedex.app.ui.servers.ServersViewModel_HiltModules;
import pro.dradedex.app.ui.settings.BypassSettingsViewModel_HiltModules;
import pro.dradedex.app.ui.settings.SettingsViewModel_HiltModules;
import pro.dradedex.app.ui.splash.SplashActivity_GeneratedInjector;
import pro.dradedex.app.ui.statistics.StatisticsViewModel_HiltModules;
import pro.dradedex.app.ui.support.SupportChatViewModel_HiltModules;

public final class Application_HiltComponents {
    /**
     * The private constructor means the class can't be instantiated from outside; it only groups
     * the nested components and modules.
     */
    private Application_HiltComponents() {}

    /**
     * Innermost component, a child of FragmentC through ViewWithFragmentCBuilderModule; it
     * installs no modules, so it carries only bindings inherited from its ancestors.
     */
    @Subcomponent
    public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
        /**
         * Bound to ViewWithFragmentComponentBuilder, which FragmentC exposes through
         * ViewWithFragmentComponentBuilderEntryPoint for views attached to a fragment.
         */
        @Subcomponent.Builder
        interface Builder extends ViewWithFragmentComponentBuilder {}
    }

    /**
     * Fragment component, a child of ActivityC. Installing ViewWithFragmentCBuilderModule makes
     * ViewWithFragmentC its child, and the builder entry point lets view code reach that builder;
     * FragmentEntryPoint supplies the fragment's default view-model factories.
     */
    @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
    public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint,
            ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
        /**
         * Bound to FragmentComponentBuilder in FragmentCBuilderModule, which ActivityC installs.
         */
        @Subcomponent.Builder
        interface Builder extends FragmentComponentBuilder {}
    }

    /**
     * Component for views not tied to a fragment, a child of ActivityC; like ViewWithFragmentC it
     * adds no modules.
     */
    @Subcomponent
    public abstract static class ViewC implements ViewComponent, GeneratedComponent {
        @Subcomponent.Builder
        interface Builder extends ViewComponentBuilder {}
    }

    /**
     * View-model component, a child of ActivityRetainedC. Each BindsModule here pairs with a
     * KeyModule of the same name in ActivityRetainedC, and both lists cover the same eleven view
     * models, so adding a view model needs an entry in each. The factory module and
     * ViewModelFactoriesEntryPoint let HiltViewModelFactory reach these bindings.
     */
    @Subcomponent(modules = {AccountViewModel_HiltModules.BindsModule.class,
            BypassSettingsViewModel_HiltModules.BindsModule.class, DevicesViewModel_HiltModules.BindsModule.class,
            HiltWrapper_HiltViewModelFactory_ViewModelModule.class, HomeViewModel_HiltModules.BindsModule.class,
            LinkedAccountsViewModel_HiltModules.BindsModule.class, LoginViewModel_HiltModules.BindsModule.class,
            PaymentViewModel_HiltModules.BindsModule.class, ServersViewModel_HiltModules.BindsModule.class,
            SettingsViewModel_HiltModules.BindsModule.class, StatisticsViewModel_HiltModules.BindsModule.class,
            SupportChatViewModel_HiltModules.BindsModule.class})
    public abstract static class ViewModelC implements ViewModelComponent,
            HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
        // Bound to ViewModelComponentBuilder in ViewModelCBuilderModule, which ActivityRetainedC
        // installs.
        @Subcomponent.Builder
        interface Builder extends ViewModelComponentBuilder {}
    }

    /**
     * Activity component, a child of ActivityRetainedC and the parent of FragmentC and ViewC
     * through their builder modules. It is the injector for four activities: LoginActivity,
     * QrScannerActivity, MainActivity and SplashActivity. An activity missing from this list gets
     * no injector from this component.
     */
    @Subcomponent(modules = {FragmentCBuilderModule.class, ViewCBuilderModule.class, HiltWrapper_ActivityModule.class,
            HiltWrapper_DefaultViewModelFactories_ActivityModule.class})
    public abstract static class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint,
            HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
            FragmentComponentManager.FragmentComponentBuilderEntryPoint,
            ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, LoginActivity_GeneratedInjector,
            QrScannerActivity_GeneratedInjector, MainActivity_GeneratedInjector, SplashActivity_GeneratedInjector {
        // Bound to ActivityComponentBuilder in ActivityCBuilderModule; the retained component
        // exposes it through ActivityComponentBuilderEntryPoint.
        @Subcomponent.Builder
        interface Builder extends ActivityComponentBuilder {}
    }

    /**
     * Component retained across configuration changes, a child of SingletonC. It installs the
     * builder modules for ActivityC and ViewModelC, the lifecycle and SavedStateHandle modules,
     * and one KeyModule per view model, matching the BindsModules in ViewModelC.
     */
    @Subcomponent(modules = {AccountViewModel_HiltModules.KeyModule.class, ActivityCBuilderModule.class,
            ViewModelCBuilderModule.class, BypassSettingsViewModel_HiltModules.KeyModule.class,
            DevicesViewModel_HiltModules.KeyModule.class,
            HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
            HiltWrapper_SavedStateHandleModule.class, HomeViewModel_HiltModules.KeyModule.class,
            LinkedAccountsViewModel_HiltModules.KeyModule.class, LoginViewModel_HiltModules.KeyModule.class,
            PaymentViewModel_HiltModules.KeyModule.class, ServersViewModel_HiltModules.KeyModule.class,
            SettingsViewModel_HiltModules.KeyModule.class, StatisticsViewModel_HiltModules.KeyModule.class,
            SupportChatViewModel_HiltModules.KeyModule.class})
    public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
            ActivityComponentManager.ActivityComponentBuilderEntryPoint,
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
        // Bound to ActivityRetainedComponentBuilder, which SingletonC exposes through its builder
        // entry point.
        @Subcomponent.Builder
        interface Builder extends ActivityRetainedComponentBuilder {}
    }

    /**
     * Service component, a child of SingletonC through ServiceCBuilderModule; it adds no modules,
     * so services see only bindings inherited from SingletonC.
     */
    @Subcomponent
    public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
        /**
         * Bound to ServiceComponentBuilder, which SingletonC exposes through
         * ServiceComponentBuilderEntryPoint.
         */
        @Subcomponent.Builder
        interface Builder extends ServiceComponentBuilder {}
    }

    @Component(modules = {AppModule.class, ApplicationContextModule.class, ActivityRetainedCBuilderModule.class,
            ServiceCBuilderModule.class, AuthModule.class,
            HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class, NetworkModule.class,
            RepositoryModule.class})
    @Singleton
    public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint,
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
            ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent,
            Application.StartupEntryPoint, Application_GeneratedInjector, ServiceEntryPoint {}

    @dagger.Module(subcomponents = ViewWithFragmentC.class)
    interface ViewWithFragmentCBuilderModule {
        /**
         * Installed in FragmentC.
         */
        @Binds
        ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
    }

    @dagger.Module(subcomponents = FragmentC.class)
    interface FragmentCBuilderModule {
        /**
         * Installed in ActivityC, making FragmentC its child.
         */
        @Binds
        FragmentComponentBuilder bind(FragmentC.Builder builder);
    }

    @dagger.Module(subcomponents = ViewC.class)
    interface ViewCBuilderModule {
        /**
         * Installed in ActivityC alongside the fragment builder module.
         */
        @Binds
        ViewComponentBuilder bind(ViewC.Builder builder);
    }

    @dagger.Module(subcomponents = ViewModelC.class)
    interface ViewModelCBuilderModule {
        /**
         * Installed in ActivityRetainedC, so view models live under the retained component rather
         * than under ActivityC.
         */
        @Binds
        ViewModelComponentBuilder bind(ViewModelC.Builder builder);
    }

    @dagger.Module(subcomponents = ActivityC.class)
    interface ActivityCBuilderModule {
        /**
         * Installed in ActivityRetainedC.
         */
        @Binds
        ActivityComponentBuilder bind(ActivityC.Builder builder);
    }

    @dagger.Module(subcomponents = ActivityRetainedC.class)
    interface ActivityRetainedCBuilderModule {
        /**
         * Installed in SingletonC.
         */
        @Binds
        ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
    }

    @dagger.Module(subcomponents = ServiceC.class)
    interface ServiceCBuilderModule {
        /**
         * Installed in SingletonC.
         */
        @Binds
        ServiceComponentBuilder bind(ServiceC.Builder builder);
    }
}
