package io.nekohasekai.sfa.database

import android.content.Context

/**
 * The process's application context for the stores in this package, whichever Application class
 * the process runs (the app's own, or a plain one under tests). Nothing hands the stores a
 * context, so it is taken from the framework's current application.
 */
internal val appContext: Context by lazy {
    // Null before the application is attached. A failed lazy init is not cached, so the next
    // access tries again.
    val application = Class.forName("android.app.ActivityThread")
        .getMethod("currentApplication")
        .invoke(null) as? android.app.Application
        ?: error("no application in this process yet")
    application.applicationContext
}
