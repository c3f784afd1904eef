package pro.dradedex.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A class that tells Dagger Hilt how to install the following modules to provide the {@link BypassSettingsViewModel} ViewModel.
 */
public final class BypassSettingsViewModel_HiltModules {
  private BypassSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts BypassSettingsViewModel into the ViewModel map under its class key, so the key only has
     * to be resolved when the entry is looked up.
     */
    @Binds
    @IntoMap
    @LazyClassKey(BypassSettingsViewModel.class)
    public abstract ViewModel binds(BypassSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only marks the class key; it is never read for anything else.
     */
    @Provides
    @IntoMap
    @LazyClassKey(BypassSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
