/*
 * Five log severity levels, declared from DEBUG up to ERROR.
 */
package pro.dradedex.app.domain.model

enum class LogLevel { DEBUG, INFO, SUCCESS, WARNING, ERROR }
