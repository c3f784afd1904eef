/*
 * Holds one connection attempt's log entries together with its timing, final error and server and
 * device details, and works out everything else from them each time it is asked. getSessionResult
 * classifies the session from the entries and finalError, and isSuccessful and both text exports
 * rely on that result. toShareableText and toTechnicalText print the same header and error footer,
 * but differ in which entries they include and which entry format they use. analyze searches entry
 * messages for known phrases and turns the first match, in a fixed priority order, into a
 * ConnectionAnalysis. Nothing is cached, so while endTime is null each call sees a longer
 * duration.
 */
package pro.dradedex.app.domain.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * An immutable snapshot. startTime defaults to the moment the instance is built, and a null
 * endTime means the session is still open.
 */
data class ConnectionLog(
    val entries: List<ConnectionLogEntry> = emptyList(),
    val startTime: Long = System.currentTimeMillis(),
    val endTime: Long? = null,
    val finalError: VpnError? = null,
    val serverName: String? = null,
    val serverHost: String? = null,
    val deviceId: String? = null
) {
    /**
     * While endTime is null the current clock stands in for the end, so repeated calls on an open
     * session return growing values.
     */
    fun getDurationMs(): Long {
        val end = endTime ?: System.currentTimeMillis()
        return end - startTime
    }

    /**
     * Splits the duration into whole seconds and leftover milliseconds. For example, 2500 ms gives
     * seconds = 2 and ms = 500, which prints "2s 500ms", while 800 ms gives seconds = 0 and prints
     * only "800ms".
     */
    fun getDurationFormatted(): String {
        val durationMs = getDurationMs()
        val seconds = durationMs / 1000
        val ms = getDurationMs() % 1000
        
        // Exactly 1000 ms still takes the long form and prints "1s 0ms".
        return if (seconds > 0) {
            "${seconds}s ${ms}ms"
        } else {
            "${ms}ms"
        }
    }

    /**
     * Only SUCCESS counts here, so a RECOVERING session reports false.
     */
    val isSuccessful: Boolean
        get() = getSessionResult() == SessionResult.SUCCESS

    /**
     * connected needs an entry that is both SUCCESS level and at the CONNECTED step; a SUCCESS
     * entry at any other step does not count.
     */
    fun getSessionResult(): SessionResult {
        val connected = entries.any { it.level == LogLevel.SUCCESS && it.step == ConnectionStep.CONNECTED }
        // A null finalError makes the safe call yield null, and "== true" turns that into false.
        val recoverableFinal = finalError?.isDropoutRecoverable == true
        // Only WARNING entries are checked. Error codes and details are compared as whole values,
        // while messages match on any case-insensitive substring.
        val recoveringWarning = entries.any { entry ->
            entry.level == LogLevel.WARNING && (
                entry.errorCode == "SYSTEM_ABORT" ||
                    entry.errorCode == "NET_BLOCKED" ||
                    entry.details.equals("SYSTEM_ABORT", ignoreCase = true) ||
                    entry.message.contains("recovery continues", ignoreCase = true) ||
                    entry.message.contains("waiting to auto-reconnect", ignoreCase = true) ||
                    entry.message.contains("Network is blocking", ignoreCase = true)
                )
        }
        // The order of these branches decides the result. Connected with no error, or with a
        // recoverable error, gives SUCCESS. A recoverable error without a connection gives
        // RECOVERING, as does no error plus a recovery warning. Connected with a non-recoverable
        // error falls through to FAILED. Empty entries with no error reach else and give FAILED.
        return when {
            connected && (finalError == null || recoverableFinal) -> SessionResult.SUCCESS
            recoverableFinal || (finalError == null && recoveringWarning) -> SessionResult.RECOVERING
            finalError != null -> SessionResult.FAILED
            connected -> SessionResult.SUCCESS
            else -> SessionResult.FAILED
        }
    }

    /**
     * Entries without a step are skipped, and the result is null when no entry has a step.
     */
    val lastStep: ConnectionStep?
        get() = entries.lastOrNull { it.step != null }?.step

    /**
     * Prefers the final error as "code: userMessage". Without one, it falls back to the last ERROR
     * entry's message, and it is null when neither exists.
     */
    val errorSummary: String?
        get() = finalError?.let { "${it.code}: ${it.userMessage}" }
            ?: entries.lastOrNull { it.level == LogLevel.ERROR }?.message

    /**
     * Builds a user-facing report in this order: header, timing and result, server details,
     * non-DEBUG entries, and finally the error block if there is one.
     */
    fun toShareableText(): String {
        val sb = StringBuilder()
        sb.appendLine("-----------------------------------------------")
        sb.appendLine("VPN Mesh Connection Log")
        sb.appendLine("-----------------------------------------------")
        sb.appendLine()
        
        // A new formatter is made on each call; it uses the default time zone, and Locale.US keeps
        // the digits and layout fixed.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sb.appendLine("Started: ${dateFormat.format(Date(startTime))}")
        // The Ended line appears only for a closed session, but Duration is still printed below
        // using the live clock.
        endTime?.let { sb.appendLine("Ended:   ${dateFormat.format(Date(it))}") }
        sb.appendLine("Duration: ${getDurationFormatted()}")
        sb.appendLine("Result:   ${getSessionResult().name}")
        sb.appendLine()
        
        serverName?.let { sb.appendLine("Server:   $it") }
        serverHost?.let { sb.appendLine("Host:     $it") }
        // Prints at most the first 16 characters, and "..." is added even when the id is shorter.
        deviceId?.let { sb.appendLine("Device:   ${it.take(16)}...") }
        sb.appendLine()
        
        sb.appendLine("-----------------------------------------------")
        sb.appendLine("Log Entries:")
        sb.appendLine("-----------------------------------------------")
        
        // Exclude DEBUG level entries and use the short entry format
        entries.filter { it.level != LogLevel.DEBUG }.forEach { entry ->
            sb.appendLine(entry.toString())
        }
        
        sb.appendLine()
        // The smart cast on finalError works because it is a val property of this class.
        if (finalError != null) {
            sb.appendLine("-----------------------------------------------")
            sb.appendLine("Error Details:")
            sb.appendLine("-----------------------------------------------")
            sb.appendLine("Code:      ${finalError.code}")
            sb.appendLine("Message:   ${finalError.userMessage}")
            sb.appendLine("Technical: ${finalError.technicalMessage}")
            sb.appendLine("Action:    ${finalError.action}")
        }
        
        return sb.toString()
    }

    /**
     * Full export including DEBUG entries, in the technical entry format.
     */
    fun toTechnicalText(): String {
        // Has the same layout as toShareableText, except that the header says "Technical" and
        // entries use toTechnicalString.
        val sb = StringBuilder()
        sb.appendLine("-----------------------------------------------")
        sb.appendLine("VPN Mesh Technical Log (full)")
        sb.appendLine("-----------------------------------------------")
        sb.appendLine()

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sb.appendLine("Started: ${dateFormat.format(Date(startTime))}")
        endTime?.let { sb.appendLine("Ended:   ${dateFormat.format(Date(it))}") }
        sb.appendLine("Duration: ${getDurationFormatted()}")
        sb.appendLine("Result:   ${getSessionResult().name}")
        sb.appendLine()

        serverName?.let { sb.appendLine("Server:   $it") }
        serverHost?.let { sb.appendLine("Host:     $it") }
        deviceId?.let { sb.appendLine("Device:   ${it.take(16)}...") }
        sb.appendLine()

        sb.appendLine("-----------------------------------------------")
        // The count covers every entry, DEBUG included, so it matches the lines printed below.
        sb.appendLine("Log Entries (${entries.size} total):")
        sb.appendLine("-----------------------------------------------")

        entries.forEach { entry ->
            sb.appendLine(entry.toTechnicalString())
        }

        sb.appendLine()
        if (finalError != null) {
            sb.appendLine("-----------------------------------------------")
            sb.appendLine("Error Details:")
            sb.appendLine("-----------------------------------------------")
            sb.appendLine("Code:      ${finalError.code}")
            sb.appendLine("Message:   ${finalError.userMessage}")
            sb.appendLine("Technical: ${finalError.technicalMessage}")
            sb.appendLine("Action:    ${finalError.action}")
        }

        return sb.toString()
    }

    /**
     * Get compact log with one display line per entry
     */
    fun toCompactText(): String {
        // Prints no header or footer, so an empty log yields an empty string.
        val sb = StringBuilder()
        entries.forEach { entry ->
            sb.appendLine(entry.displayText)
        }
        return sb.toString()
    }

    /**
     * Analyze the log and return a user-friendly diagnosis
     */
    fun analyze(): ConnectionAnalysis {
        // The safe cast gives null for any other error type or a null error. otherDeviceReplaced
        // is therefore true only for a SessionKicked error whose isPaid is true.
        val authKicked = finalError as? VpnError.SessionKicked
        val otherDeviceReplaced = authKicked?.isPaid == true
        val hasSwitchedToBackend = entries.any { it.message.contains("profile created", ignoreCase = true) }
        // This flag is true when some entry says "Tokens are valid". The "!authError" branch below
        // therefore fires when no such message was logged.
        val authError = entries.any { 
            it.message.contains("Tokens are valid", ignoreCase = true) 
        }
        val gotTokens = entries.any { it.message.contains("Credentials received", ignoreCase = true) }
        // Matches either the phrase "discovering backend" or the literal text discoverAndConnect
        // anywhere in a message.
        val hasDiscovery = entries.any { it.message.contains("discovering backend", ignoreCase = true) || it.message.contains("discoverAndConnect", ignoreCase = true) }
        val hasTimeout = entries.any { it.message.contains("Connection timeout", ignoreCase = true) || it.message.contains("Discovery timeout", ignoreCase = true) }
        val hasAuthFailure = entries.any { it.message.contains("unauthorized", ignoreCase = true) || it.message.contains("auth_failed", ignoreCase = true) }
        // Any one of these phrases is enough, except "DialConn failed", which also needs
        // "authentication" in the same message.
        val hasSignatureFailure =
            entries.any {
                it.message.contains("invalid_signature", ignoreCase = true) ||
                    it.message.contains("invalid signature", ignoreCase = true) ||
                    it.message.contains("HMAC", ignoreCase = true) ||
                    it.message.contains("SESSION_KICKED", ignoreCase = true) ||
                    (it.message.contains("DialConn failed", ignoreCase = true) && it.message.contains("authentication", ignoreCase = true))
            }
        // Backend was reached, but authentication failed somewhere in the session
        val hasTunnelBuilt = entries.any { it.message.contains("connected to backend", ignoreCase = true) || it.message.contains("Hysteria2 connected", ignoreCase = true) } &&
                entries.any { it.message.contains("authentication failed", ignoreCase = true) || it.message.contains("auth_failed", ignoreCase = true) || it.message.contains("AUTH_FAILED", ignoreCase = true) }
        // Only the exact phrase "dns: exchange failed" counts; on its own it is used below only
        // together with discovery.
        val hasDns = entries.any { it.message.contains("dns: exchange failed", ignoreCase = true) }
        val hasNetwork = entries.any { it.message.contains("network unreachable", ignoreCase = true) || it.message.contains("no internet", ignoreCase = true) }
        
        // The first true branch wins, so earlier patterns hide later ones. For example, a log with
        // "network unreachable" but no "Tokens are valid" line is reported as an Authentication
        // Problem, because that branch comes before the network check.
        return when {
            (hasSignatureFailure || hasTunnelBuilt) && !otherDeviceReplaced -> {
                ConnectionAnalysis(
                    hasProblem = true,
                    failedStep = "Device Authentication",
                    title = "Another Device Connected",
                    userExplanation = "Your VPN session was transferred to another device that signed in to your account. Free plans support only 1 device at a time.",
                    possibleCauses = listOf(
                        "You signed in on another phone/tablet",
                        "Someone else used your account",
                        "Free plan allows only 1 active device",
                    ),
                    suggestions = listOf(
                        "Open My account for device options",
                        "Or tap 'Sign In Again' to reconnect on this device",
                        "The other device will be disconnected"
                    ),
                    technicalDetail = "HMAC key rotated by force_replace on another device"
                )
            }
            // Reached only when the same patterns match but otherDeviceReplaced is true.
            hasSignatureFailure || hasTunnelBuilt -> {
                ConnectionAnalysis(
                    hasProblem = true,
                    failedStep = "Session Recovery",
                    title = "Sign In Again",
                    userExplanation = "The app could not restore your VPN session automatically after the session keys changed.",
                    possibleCauses = listOf(
                        "Your session was replaced on another device",
                        "Background token refresh failed during reconnect",
                        "Stored VPN credentials are no longer valid"
                    ),
                    suggestions = listOf(
                        "Sign in again on this device",
                        "Reconnect after login",
                        "If this repeats, share the connection log with support"
                    ),
                    technicalDetail = "Session keys changed while the tunnel was reconnecting"
                )
            }
            !authError -> {
                ConnectionAnalysis(
                    hasProblem = true,
                    failedStep = "Authentication",
                    title = "Authentication Problem",
                    userExplanation = "Failed to verify your session.",
                    possibleCauses = listOf(
                        "Token has expired",
                        "Time sync issue on device"
                    ),
                    suggestions = listOf(
                        "Sign out and sign in again",
                        "Check date & time settings"
                    ),
                    technicalDetail = "Token validation failed"
                )
            }
            // Reached only when tokens were validated but no entry reported "Credentials
            // received".
            !gotTokens -> {
                ConnectionAnalysis(
                    hasProblem = true,
                    failedStep = "Getting Credentials",
                    title = "Couldn't Get Credentials",
                    userExplanation = "Auth server didn't return connection keys.",
                    possibleCauses = listOf(
                        "Internet connection issues",
                        "Auth server temporarily unavailable"
                    ),
                    suggestions = listOf(
                        "Check your internet connection",
                        "Try again in a few minutes"
                    ),
                    technicalDetail = "Failed to fetch VPN credentials from auth server"
                )
            }
            // Both flags are needed; a timeout without a discovery message falls through to the
            // later checks.
            hasDiscovery && hasTimeout -> {
                ConnectionAnalysis(
                    hasProblem = true,
                    failedStep = "Server Discovery",
                    title = "No Response Received",
                    userExplanation = "Request sent to VPN server, but no response received. Most likely, your network is blocking incoming UDP traffic from the VPN server. The server is working -- the issue is with your ISP or router.",
                    possibleCauses = listOf(
                        "ISP blocking VPN protocols (DPI)",
                        "Router/NAT dropping UDP responses",
                        "Device firewall blocking incoming traffic",
                        "Symmetric NAT not forwarding responses",
                        "Mobile carrier filtering UDP"
                    ),
                    suggestions = listOf(
                        "Switch to a different network (Wi-Fi ↔ Mobile Data)",
                        "Try a different server -- it may use a different port",
                        "Disable VPN/proxy on your router if any",
                        "Try connecting via mobile hotspot from another carrier",
                        "Corporate networks may block VPN traffic"
                    ),
                    technicalDetail = "Discovery request sent to LB, waiting for UDP response. " +
                        "Server likely responded but NAT/firewall dropped the packet."
                )
            }
            // Checked only after credentials and discovery have passed, so an unauthorized message
            // earlier in a timed-out discovery is reported as a discovery problem instead.
            hasAuthFailure -> {
                ConnectionAnalysis(
                    hasProblem = true,
                    failedStep = "Server Authentication",
                    title = "🚫 Connection Rejected",
                    userExplanation = "VPN server rejected connection due to authentication issues.",
                    possibleCauses = listOf(
                        "Device limit exceeded",
                        "Subscription expired",
                        "Invalid access keys"
                    ),
                    suggestions = listOf(
                        "Check your subscription status",
                        "Disconnect VPN on other devices",
                        "Sign out and sign in again"
                    ),
                    technicalDetail = "Server rejected authentication"
                )
            }
            hasNetwork -> {
                ConnectionAnalysis(
                    hasProblem = true,
                    failedStep = "Network Connection",
                    title = "No Internet",
                    userExplanation = "Your device has no internet access.",
                    possibleCauses = listOf(
                        "Wi-Fi or mobile data is off",
                        "No network signal"
                    ),
                    suggestions = listOf(
                        "Turn on Wi-Fi or mobile data",
                        "Move to an area with better signal"
                    ),
                    technicalDetail = "No network connectivity"
                )
            }
            // A DNS failure without any discovery message is not matched here and ends in the else
            // branch.
            hasDns && hasDiscovery -> {
                ConnectionAnalysis(
                    hasProblem = true,
                    failedStep = "Tunnel Setup",
                    title = "🌐 DNS Unreachable via VPN",
                    userExplanation = "VPN tunnel established, but DNS requests aren't going through. This is a side effect -- the main issue is that the server didn't respond.",
                    possibleCauses = listOf(
                        "VPN server didn't finish setup",
                        "DNS routing issue"
                    ),
                    suggestions = listOf(
                        "Try a different server",
                        "Restart the app"
                    ),
                    technicalDetail = "DNS resolution failed through VPN tunnel"
                )
            }
            else -> {
                // This fallback is the only branch where hasProblem can be false, which happens
                // when there is no final error. failedStep then comes from the last logged step,
                // or "Unknown" when no entry has a step.
                ConnectionAnalysis(
                    hasProblem = finalError != null,
                    failedStep = lastStep?.displayName ?: "Unknown",
                    title = "❓ Unknown Error",
                    userExplanation = finalError?.userMessage ?: "An unexpected error occurred.",
                    possibleCauses = listOf(
                        "Temporary server issue",
                        "Network problems"
                    ),
                    suggestions = listOf(
                        "Try again",
                        "Select a different server",
                        "Contact support if the issue persists"
                    ),
                    technicalDetail = finalError?.technicalMessage ?: "Unknown error"
                )
            }
        }
    }
}
