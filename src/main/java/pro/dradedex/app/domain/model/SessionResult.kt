/*
 * Holds an enum whose three constants name a session's result states.
 */
package pro.dradedex.app.domain.model

enum class SessionResult { SUCCESS, FAILED, RECOVERING }
