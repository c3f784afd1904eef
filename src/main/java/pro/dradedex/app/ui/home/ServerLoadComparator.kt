/*
 * Orders servers by ascending load, so sorting puts the least-loaded first.
 */
package pro.dradedex.app.ui.home

import pro.dradedex.app.domain.model.Server

internal fun serverLoadComparator(): Comparator<Server> =
    compareBy { it.load }
