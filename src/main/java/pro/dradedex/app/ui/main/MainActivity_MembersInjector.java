/*
 * Fills four fields of a MainActivity with dependencies taken from Dagger providers. The providers
 * are captured once, through create or the constructor, and nothing is resolved at that point.
 * Each injectMembers call then asks every provider for a value and writes it straight into the
 * activity. The order is fixed: session manager, billing checker, VPN connection manager,
 * subscription repository. The static per-field setters let the same assignments be made without
 * an injector instance.
 */
package pro.dradedex.app.ui.main;

import dagger.MembersInjector;
import dagger.internal.Provider;

import pro.dradedex.app.auth.SessionManager;
import pro.dradedex.app.billing.BillingAvailabilityChecker;
import pro.dradedex.app.domain.repository.SubscriptionRepository;
import pro.dradedex.app.service.VpnConnectionManager;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<BillingAvailabilityChecker> billingCheckerProvider;

  private final Provider<VpnConnectionManager> vpnConnectionManagerProvider;

  private final Provider<SubscriptionRepository> subscriptionRepositoryProvider;

  public MainActivity_MembersInjector(Provider<SessionManager> sessionManagerProvider,
      Provider<BillingAvailabilityChecker> billingCheckerProvider,
      Provider<VpnConnectionManager> vpnConnectionManagerProvider,
      Provider<SubscriptionRepository> subscriptionRepositoryProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
    this.billingCheckerProvider = billingCheckerProvider;
    this.vpnConnectionManagerProvider = vpnConnectionManagerProvider;
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
  }

  /**
   * Equivalent to calling the constructor; the providers are only stored, so no dependency is
   * built until injectMembers runs.
   */
  public static MembersInjector<MainActivity> create(
      Provider<SessionManager> sessionManagerProvider,
      Provider<BillingAvailabilityChecker> billingCheckerProvider,
      Provider<VpnConnectionManager> vpnConnectionManagerProvider,
      Provider<SubscriptionRepository> subscriptionRepositoryProvider) {
    return new MainActivity_MembersInjector(sessionManagerProvider, billingCheckerProvider, vpnConnectionManagerProvider, subscriptionRepositoryProvider);
  }

  /**
   * Calls get on every provider on each injection, so an unscoped provider can supply a different
   * object each time an activity is injected.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectSessionManager(instance, sessionManagerProvider.get());
    injectBillingChecker(instance, billingCheckerProvider.get());
    injectVpnConnectionManager(instance, vpnConnectionManagerProvider.get());
    injectSubscriptionRepository(instance, subscriptionRepositoryProvider.get());
  }

  /**
   * Assigns the field directly, so the field must be visible to this package and not private; a
   * null argument is stored as null without any check.
   */
  public static void injectSessionManager(MainActivity instance, SessionManager sessionManager) {
    instance.sessionManager = sessionManager;
  }

  public static void injectBillingChecker(MainActivity instance,
      BillingAvailabilityChecker billingChecker) {
    instance.billingChecker = billingChecker;
  }

  public static void injectVpnConnectionManager(MainActivity instance,
      VpnConnectionManager vpnConnectionManager) {
    instance.vpnConnectionManager = vpnConnectionManager;
  }

  public static void injectSubscriptionRepository(MainActivity instance,
      SubscriptionRepository subscriptionRepository) {
    instance.subscriptionRepository = subscriptionRepository;
  }
}
