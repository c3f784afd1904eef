/*
 * Builds DeviceUtils for Dagger from a Context provider and a DeviceIdentity provider. get
 * resolves both providers and passes the results to newInstance, while create wraps the given
 * providers in a new factory.
 */
package pro.dradedex.app.util;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.DeviceIdentity;

public final class DeviceUtils_Factory implements Factory<DeviceUtils> {
  private final Provider<Context> contextProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  public DeviceUtils_Factory(Provider<Context> contextProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    this.contextProvider = contextProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
  }

  @Override
  public DeviceUtils get() {
    // Both providers are queried on each call, so every get constructs a new DeviceUtils rather
    // than reusing one.
    return newInstance(contextProvider.get(), deviceIdentityProvider.get());
  }

  public static DeviceUtils_Factory create(Provider<Context> contextProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    return new DeviceUtils_Factory(contextProvider, deviceIdentityProvider);
  }

  public static DeviceUtils newInstance(Context context, DeviceIdentity deviceIdentity) {
    return new DeviceUtils(context, deviceIdentity);
  }
}
