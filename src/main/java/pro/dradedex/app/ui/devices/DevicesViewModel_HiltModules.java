/*
 * Registers DevicesViewModel in two maps keyed by class. BindsModule maps the class to the view
 * model under the ViewModel type. KeyModule maps the same class to true, marking it as present.
 */
package pro.dradedex.app.ui.devices;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DevicesViewModel_HiltModules {
  private DevicesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DevicesViewModel.class)
    public abstract ViewModel binds(DevicesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DevicesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
