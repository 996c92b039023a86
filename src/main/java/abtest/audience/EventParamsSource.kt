/*
 * Supplies event parameters, checks whether a marker applies, and resets.
 */
package abtest.audience

import model.ExperimentMarker

interface EventParamsSource {
    fun getEventParams(): Map<String, Any>
    fun isStateApplicable(marker: ExperimentMarker): Boolean
    fun reset()
}
