/*
 * Implements LifecyclePauseOrDisposeEffectResult for a resume/pause effect. Its callback runs when
 * the lifecycle pauses or the effect leaves composition, and here it does nothing.
 */
package pro.dradedex.app.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class SettingsScreenPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
