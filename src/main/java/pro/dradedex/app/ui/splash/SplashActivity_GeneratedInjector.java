/*
 * Declares the method that injects dependencies into a SplashActivity.
 */
package pro.dradedex.app.ui.splash;

public interface SplashActivity_GeneratedInjector {
  void injectSplashActivity(SplashActivity splashActivity);
}
