/*
 * Contributes LinkedAccountsViewModel to two Dagger map multibindings keyed by its lazy class key.
 * BindsModule binds the view model as a ViewModel entry, while KeyModule adds a true entry under
 * the same key.
 */
package pro.dradedex.app.ui.account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LinkedAccountsViewModel_HiltModules {
  private LinkedAccountsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LinkedAccountsViewModel.class)
    public abstract ViewModel binds(LinkedAccountsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LinkedAccountsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
