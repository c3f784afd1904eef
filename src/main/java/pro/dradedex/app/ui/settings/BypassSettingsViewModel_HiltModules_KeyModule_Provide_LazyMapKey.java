package pro.dradedex.app.ui.settings;

/**
 * A class that stores the key for a ViewModel in a @Provides @IntoMap @LazyClassKey.
 */
public final class BypassSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the fully qualified name of BypassSettingsViewModel, or the key will not resolve.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.settings.BypassSettingsViewModel";

  /**
   * Never assigned; only its type matters.
   */
  static BypassSettingsViewModel keepFieldType;
}
