/*
 * Maps each upstream nullable string to true when it is non-null and false when null, through
 * SpecialMappedFlowCollector.
 */
package pro.dradedex.app.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialMappedFlow(
    private val upstream: Flow<String?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SpecialMappedFlowCollector(collector))
    }
}
