/*
 * Holds PaymentViewModel's fully qualified name as the string form of the KeyModule map key.
 */
package pro.dradedex.app.ui.payment;

public final class PaymentViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "pro.dradedex.app.ui.payment.PaymentViewModel";

  static PaymentViewModel keepFieldType;
}
