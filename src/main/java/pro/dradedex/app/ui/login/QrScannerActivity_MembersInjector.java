/*
 * Sets the qrAuthService field of an existing QrScannerActivity from a provider. injectMembers
 * fetches the service and assigns it through injectQrAuthService.
 */
package pro.dradedex.app.ui.login;

import dagger.MembersInjector;
import dagger.internal.Provider;

import pro.dradedex.app.auth.qr.QrAuthService;

public final class QrScannerActivity_MembersInjector implements MembersInjector<QrScannerActivity> {
  private final Provider<QrAuthService> qrAuthServiceProvider;

  public QrScannerActivity_MembersInjector(Provider<QrAuthService> qrAuthServiceProvider) {
    this.qrAuthServiceProvider = qrAuthServiceProvider;
  }

  public static MembersInjector<QrScannerActivity> create(
      Provider<QrAuthService> qrAuthServiceProvider) {
    return new QrScannerActivity_MembersInjector(qrAuthServiceProvider);
  }

  @Override
  public void injectMembers(QrScannerActivity instance) {
    injectQrAuthService(instance, qrAuthServiceProvider.get());
  }

  /**
   * Writes the field directly, replacing any prior value with no null check, so the field has to
   * stay non-private and non-final.
   */
  public static void injectQrAuthService(QrScannerActivity instance,
      QrAuthService qrAuthService) {
    instance.qrAuthService = qrAuthService;
  }
}
