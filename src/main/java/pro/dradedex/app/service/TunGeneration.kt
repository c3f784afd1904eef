/*
 * Wraps a Long generation counter in its own inline type.
 */
package pro.dradedex.app.service

import kotlin.jvm.JvmInline

@JvmInline
value class TunGeneration(val value: Long)
