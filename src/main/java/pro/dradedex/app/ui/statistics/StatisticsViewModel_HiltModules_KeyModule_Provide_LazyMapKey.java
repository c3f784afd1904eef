package pro.dradedex.app.ui.statistics;

/**
 * A class that stores the key for a ViewModel in a @Provides @IntoMap @LazyClassKey.
 */
public final class StatisticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Same class name as the binds key; renaming the class requires updating both.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.statistics.StatisticsViewModel";

  /**
   * Never assigned; only its type matters.
   */
  static StatisticsViewModel keepFieldType;
}
