package pro.dradedex.app.util;

import android.content.Context;

import dagger.hilt.android.qualifiers.ApplicationContext;

import javax.inject.Inject;

import pro.dradedex.app.data.local.DeviceIdentity;

/**
 * The device id and name that the auth requests send; both come from DeviceIdentity, so every
 * auth service reports the same device. Java getters, so Kotlin callers may use either
 * deviceUtils.deviceId or deviceUtils.getDeviceId().
 */
public final class DeviceUtils {
  private final Context context;

  private final DeviceIdentity deviceIdentity;

  /**
   * Injected by Hilt with the application context, so holding it keeps no Activity alive.
   */
  @Inject
  public DeviceUtils(@ApplicationContext Context context, DeviceIdentity deviceIdentity) {
    this.context = context;
    this.deviceIdentity = deviceIdentity;
  }

  public String getDeviceId() {
    // Read from DeviceIdentity on each call; nothing is cached here.
    return deviceIdentity.getDeviceId();
  }

  public String getDeviceName() {
    return deviceIdentity.getDeviceName();
  }
}
