package pro.dradedex.app.ui.login;

/**
 * Generated entry point for the activity component.
 */
public interface QrScannerActivity_GeneratedInjector {
  /**
   * Injects the given activity.
   */
  void injectQrScannerActivity(QrScannerActivity activity);
}
