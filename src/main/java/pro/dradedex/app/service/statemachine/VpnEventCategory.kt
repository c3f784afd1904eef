package pro.dradedex.app.service.statemachine

/**
 * Три категории событий для маршрутизации.
 */
enum class VpnEventCategory {
    /** Пользовательский/системный intent — может изменить намерение или запустить работу. */
    INTENT,

    /** Наблюдение. */
    OBSERVATION,

    /**
     * Факт жизненного цикла, например [VpnEvent.ServiceStarted].
     */
    LIFECYCLE,
}
