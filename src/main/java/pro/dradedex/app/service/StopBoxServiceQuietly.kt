package pro.dradedex.app.service

suspend fun stopBoxServiceQuietly() {
    // Stop BoxService, ignoring any failure.
    try {
        // Exceptions are dropped without a log line, unlike in the logging stop helpers.
        io.nekohasekai.sfa.bg.BoxService.stop()
    } catch (e: Exception) {
    }
}
