package pro.dradedex.app.ui.statistics;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A class that tells Dagger Hilt how to install the following modules to provide the {@link StatisticsViewModel} ViewModel.
 */
public final class StatisticsViewModel_HiltModules {
  private StatisticsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Registers StatisticsViewModel in the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(StatisticsViewModel.class)
    public abstract ViewModel binds(StatisticsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value only marks the class key; it is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(StatisticsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
