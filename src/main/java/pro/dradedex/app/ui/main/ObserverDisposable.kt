/*
 * Lets a Compose disposable effect detach an AppResumeObserver from its lifecycle owner when the
 * effect leaves composition or restarts.
 */
package pro.dradedex.app.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the app resume observer on dispose.
 */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: AppResumeObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
