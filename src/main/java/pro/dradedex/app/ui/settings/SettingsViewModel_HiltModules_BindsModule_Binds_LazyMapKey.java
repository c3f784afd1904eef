package pro.dradedex.app.ui.settings;

/**
 * A class that stores the key for a ViewModel in a @IntoMap @LazyClassKey.
 */
public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must match SettingsViewModel's fully qualified name, or the key will not resolve.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.settings.SettingsViewModel";

  /**
   * Never assigned; only the field's type matters.
   */
  static SettingsViewModel keepFieldType;
}
