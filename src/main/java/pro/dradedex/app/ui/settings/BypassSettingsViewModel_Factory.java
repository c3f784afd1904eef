/*
 * Builds BypassSettingsViewModel objects for Dagger from two providers, one for the policy
 * repository and one for the policy store. Each get call asks both providers for a value and
 * passes them to newInstance, which only calls the view model constructor.
 */
package pro.dradedex.app.ui.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.BypassPolicyStore;
import pro.dradedex.app.data.repository.BypassPolicyRepository;

public final class BypassSettingsViewModel_Factory implements Factory<BypassSettingsViewModel> {
  private final Provider<BypassPolicyRepository> repositoryProvider;

  private final Provider<BypassPolicyStore> storeProvider;

  public BypassSettingsViewModel_Factory(Provider<BypassPolicyRepository> repositoryProvider,
      Provider<BypassPolicyStore> storeProvider) {
    this.repositoryProvider = repositoryProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public BypassSettingsViewModel get() {
    // The repository is read before the store. A failure in either provider propagates before any
    // view model exists.
    return newInstance(repositoryProvider.get(), storeProvider.get());
  }

  public static BypassSettingsViewModel_Factory create(
      Provider<BypassPolicyRepository> repositoryProvider,
      Provider<BypassPolicyStore> storeProvider) {
    return new BypassSettingsViewModel_Factory(repositoryProvider, storeProvider);
  }

  /**
   * Lets a caller that already holds both dependencies build the view model without providers.
   */
  public static BypassSettingsViewModel newInstance(BypassPolicyRepository repository,
      BypassPolicyStore store) {
    return new BypassSettingsViewModel(repository, store);
  }
}
