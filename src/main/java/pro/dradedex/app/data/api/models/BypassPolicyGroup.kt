/*
 * A policy group's id and name; a missing name decodes as empty.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class BypassPolicyGroup(
    val id: String,
    val name: String = "",
)
