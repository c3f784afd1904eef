package pro.dradedex.app.ui.statistics;

/**
 * A class that stores the key for a ViewModel in a @IntoMap @LazyClassKey.
 */
public final class StatisticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must match StatisticsViewModel's fully qualified name, or the key will not resolve.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.statistics.StatisticsViewModel";

  /**
   * Never assigned; only its type matters.
   */
  static StatisticsViewModel keepFieldType;
}
