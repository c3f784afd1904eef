/*
 * Combines a Context and a DeviceIdentity into DeviceUtils. The constructor keeps both providers
 * unresolved; get() resolves them and calls the static method, which delegates to the module and
 * throws NullPointerException if the module returns null.
 */
package pro.dradedex.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.DeviceIdentity;
import pro.dradedex.app.util.DeviceUtils;

/**
 * Provides DeviceUtils through AuthModule.provideDeviceUtils.
 */
public final class AuthModule_ProvideDeviceUtilsFactory implements Factory<DeviceUtils> {
  private final Provider<Context> contextProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  public AuthModule_ProvideDeviceUtilsFactory(Provider<Context> contextProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    this.contextProvider = contextProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
  }

  @Override
  public DeviceUtils get() {
    // Java evaluates arguments left to right, so the context is resolved before the device
    // identity, once per call.
    return provideDeviceUtils(contextProvider.get(), deviceIdentityProvider.get());
  }

  /**
   * Only wraps the providers; no dependency is resolved until get() runs.
   */
  public static AuthModule_ProvideDeviceUtilsFactory create(Provider<Context> contextProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    return new AuthModule_ProvideDeviceUtilsFactory(contextProvider, deviceIdentityProvider);
  }

  public static DeviceUtils provideDeviceUtils(Context context, DeviceIdentity deviceIdentity) {
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideDeviceUtils(context, deviceIdentity));
  }
}
