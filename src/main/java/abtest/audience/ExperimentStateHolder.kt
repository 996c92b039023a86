/*
 * Holds an experiment marker in memory with an active flag, and reports, persists or clears stored
 * state per user.
 */
package abtest.audience

import com.devtodev.analytics.internal.domain.User
import model.ExperimentMarker

interface ExperimentStateHolder {
    fun setState(marker: ExperimentMarker?)
    fun getState(): ExperimentMarker?
    fun getCachedState(): ExperimentMarker?
    fun deactivate()
    fun activate()
    fun clearState()
    fun hasState(): Boolean
    fun hasStateFor(user: User): Boolean
    fun isActive(): Boolean
    fun persistState()
}
