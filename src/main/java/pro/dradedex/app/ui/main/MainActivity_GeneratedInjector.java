/*
 * Declares the single hook through which a MainActivity receives its injected fields.
 */
package pro.dradedex.app.ui.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
