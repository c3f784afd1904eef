/*
 * Registers ServersViewModel with Dagger under its class key in two maps. KeyModule puts a
 * constant true into a Boolean map, and BindsModule maps the same key to the view model itself,
 * typed as ViewModel.
 */
package pro.dradedex.app.ui.servers;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ServersViewModel_HiltModules {
  private ServersViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ServersViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds no construction logic of its own: whatever binding supplies ServersViewModel is reused
     * as this map entry's value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ServersViewModel.class)
    public abstract ViewModel binds(ServersViewModel viewModel);
  }
}
