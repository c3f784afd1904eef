// Stand-in for the native tunnel library (libbox): its entry points. The engine it runs opens the
// TUN through the platform, asks the load balancer named in the config for a backend (discovery)
// and reports through its log lines; it forwards no packets.
package io.nekohasekai.libbox

import java.io.File

object Libbox {
    @Volatile
    internal var setupOptions: SetupOptions? = null
        private set

    @Volatile
    internal var locale: String = ""
        private set

    @Volatile
    internal var memoryLimit: Boolean = true
        private set

    @Volatile
    private var stderrFile: File? = null

    @JvmStatic
    fun setup(options: SetupOptions) {
        listOf(options.basePath, options.workingPath, options.tempPath)
            .filter { it.isNotEmpty() }
            .forEach { File(it).mkdirs() }
        setupOptions = options
    }

    @JvmStatic
    fun setLocale(locale: String) {
        this.locale = locale
    }

    /** The engine's own error output goes to [path] from now on. */
    @JvmStatic
    fun redirectStderr(path: String) {
        // Unlike libbox, which points the process's standard error at this file, this stub only
        // stores it for writeStderr's appends.
        stderrFile = File(path).also { it.parentFile?.mkdirs() }
    }

    @JvmStatic
    fun setMemoryLimit(enabled: Boolean) {
        memoryLimit = enabled
    }

    /** Builds a service from [configContent]; throws when the config cannot be run. */
    @JvmStatic
    fun newService(configContent: String, platformInterface: PlatformInterface): BoxService =
        BoxService(EngineConfig.parse(configContent), platformInterface)

    @JvmStatic
    fun newAuthServiceWithSecureStore(configJson: String, store: SecureTokenStore): AuthService =
        AuthService(configJson, store)

    @JvmStatic
    fun newCommandClient(handler: CommandClientHandler): CommandClient = CommandClient(handler)

    /** A client for one-off commands; it needs no connect. */
    @JvmStatic
    fun newStandaloneCommandClient(): CommandClient = CommandClient(null)

    internal fun writeStderr(message: String) {
        val file = stderrFile ?: return
        runCatching { file.appendText(message + "\n") }
    }
}
