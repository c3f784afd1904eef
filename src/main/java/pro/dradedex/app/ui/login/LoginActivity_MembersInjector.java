/*
 * Fills the sessionManager and connectionPool fields of an existing LoginActivity. injectMembers
 * fetches one value from each provider and writes it through the static inject methods. Those
 * methods assign the fields directly, so the fields must stay non-private and non-final in
 * LoginActivity.
 */
package pro.dradedex.app.ui.login;

import dagger.MembersInjector;
import dagger.internal.Provider;

import okhttp3.ConnectionPool;

import pro.dradedex.app.auth.SessionManager;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<ConnectionPool> connectionPoolProvider;

  public LoginActivity_MembersInjector(Provider<SessionManager> sessionManagerProvider,
      Provider<ConnectionPool> connectionPoolProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
    this.connectionPoolProvider = connectionPoolProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<SessionManager> sessionManagerProvider,
      Provider<ConnectionPool> connectionPoolProvider) {
    return new LoginActivity_MembersInjector(sessionManagerProvider, connectionPoolProvider);
  }

  /**
   * The session manager is set before the connection pool. Values are stored as returned, with no
   * null check, and any earlier field values are overwritten.
   */
  @Override
  public void injectMembers(LoginActivity instance) {
    injectSessionManager(instance, sessionManagerProvider.get());
    injectConnectionPool(instance, connectionPoolProvider.get());
  }

  public static void injectSessionManager(LoginActivity instance,
      SessionManager sessionManager) {
    instance.sessionManager = sessionManager;
  }

  public static void injectConnectionPool(LoginActivity instance,
      ConnectionPool connectionPool) {
    instance.connectionPool = connectionPool;
  }
}
