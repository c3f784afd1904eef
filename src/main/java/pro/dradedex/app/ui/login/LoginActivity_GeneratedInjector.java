package pro.dradedex.app.ui.login;

/**
 * Generated entry point for the activity component.
 */
public interface LoginActivity_GeneratedInjector {
  /**
   * Injects the given activity.
   */
  void injectLoginActivity(LoginActivity activity);
}
