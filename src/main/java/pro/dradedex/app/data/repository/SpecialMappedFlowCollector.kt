/*
 * Passes each received value downstream as a boolean: true if it is non-null, false if null.
 */
package pro.dradedex.app.data.repository

import kotlinx.coroutines.flow.FlowCollector

class SpecialMappedFlowCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as String?) != null)
    }
}
