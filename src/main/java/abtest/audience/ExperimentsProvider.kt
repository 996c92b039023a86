/*
 * Manages suitable experiment ids: loading, applying audience state, setting, removing, clearing,
 * and selecting ids for an event.
 */
package abtest.audience

import com.devtodev.analytics.internal.domain.EventObject
import model.AudienceState

interface ExperimentsProvider {
    fun loadSuitableExperiments()
    fun applySettings(audienceState: AudienceState)
    fun getExperimentIdsForEvent(event: EventObject?): List<Long>
    fun setSuitableExperiments(suitableExperiments: List<Long>)
    fun clearSuitableExperiments()
    fun removeSuitableExperiments(experimentIds: List<Long>)

    fun getSuitableExperiments(): List<Long>
}
