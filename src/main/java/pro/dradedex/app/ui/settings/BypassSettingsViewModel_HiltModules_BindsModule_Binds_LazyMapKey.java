package pro.dradedex.app.ui.settings;

/**
 * A class that stores the key for a ViewModel in a @IntoMap @LazyClassKey.
 */
public final class BypassSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Holds the fully qualified class name as a string so the key can be matched without loading the
   * class; it must change if the class is renamed or moved.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.settings.BypassSettingsViewModel";

  /**
   * Never assigned; the field's type keeps a reference to the view model class.
   */
  static BypassSettingsViewModel keepFieldType;
}
