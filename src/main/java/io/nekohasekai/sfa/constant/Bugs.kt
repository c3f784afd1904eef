package io.nekohasekai.sfa.constant

import android.os.Build

/** Platform faults that the tunnel engine has to work around, passed on in Libbox.setup. */
object Bugs {
    /** Releases before Android 10 need the engine's stack workaround. */
    val fixAndroidStack: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
}
