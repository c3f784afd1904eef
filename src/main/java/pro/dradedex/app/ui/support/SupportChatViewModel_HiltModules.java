/*
 * Registers SupportChatViewModel in two class-keyed Dagger maps. KeyModule adds a true entry under
 * the class key, and BindsModule maps the same key to the injected instance typed as ViewModel.
 * Both maps use LazyClassKey, whose key names the class by string.
 */
package pro.dradedex.app.ui.support;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SupportChatViewModel_HiltModules {
  private SupportChatViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SupportChatViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SupportChatViewModel.class)
    public abstract ViewModel binds(SupportChatViewModel viewModel);
  }
}
