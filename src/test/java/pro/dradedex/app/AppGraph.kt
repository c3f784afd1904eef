package pro.dradedex.app

import dagger.hilt.android.EntryPointAccessors
import org.robolectric.RuntimeEnvironment

/**
 * An entry point of the running app's own Hilt component (the committed
 * DaggerApplication_HiltComponents_SingletonC that the real Application builds), e.g.
 * `appEntryPoint<ServiceEntryPoint>().secureStorage()`, so a test reaches the app's singletons as
 * the program joins them. A test using it runs without `@Config(application = ...)`.
 */
inline fun <reified T : Any> appEntryPoint(): T =
    EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), T::class.java)
