/*
 * Caches one ExperimentMarker in memory and mirrors it onto UserExperiment records in
 * abTestExperimentsStateStorage. getState fills the cache lazily from the active user's first
 * record that carries a state. persistState writes the cache to the record with the marker's
 * experimentId, and clearState empties both the cache and the stored record. The active flag lives
 * only in memory and is never stored.
 */
package abtest.audience

import com.devtodev.analytics.internal.domain.User
import com.devtodev.analytics.internal.managers.IStateManager
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.IRepository
import model.ExperimentMarker
import model.UserExperiment
import database.ColumnDef
import database.ColumnFilter
import database.InvolvementType
import database.QueryValue
import database.RunAbilityType

class ExperimentStateManager(
    private val stateManager: IStateManager,
    private val abTestExperimentsStateStorage: IRepository
) : ExperimentStateHolder {

    /**
     * Once set, this cache is returned without rereading storage, so after a user switch the old
     * marker stays until setState or clearState.
     */
    private var state: ExperimentMarker? = null
    private var active = false

    override fun setState(marker: ExperimentMarker?) {
        state = marker
    }

    // Stores the current state on the active user's record of the same experiment
    override fun persistState() {
        // Nothing is written when no state is cached or the active user has no record for that
        // experiment.
        val experimentState = state ?: return

        getUserExperiments(stateManager.activeUser)
            .firstOrNull { it.experimentId == experimentState.experimentId }
            ?.let { userExperiment ->
                userExperiment.experimentState = experimentState
                abTestExperimentsStateStorage.update(
                    listOf(EventParam("_id", QueryValue.IdValue(userExperiment.id))),
                    userExperiment
                )
            }
    }

    override fun getState(): ExperimentMarker? {
        if (state == null) {
            state = findActiveUserExperiment()?.experimentState
        }
        return state
    }

    override fun getCachedState(): ExperimentMarker? = state

    override fun deactivate() {
        active = false
    }

    override fun activate() {
        active = true
    }

    override fun clearState() {
        state = null

        // Only the first record carrying a state is cleared; other records of the active user that
        // also hold a state keep it.
        findActiveUserExperiment()?.let { activeUserExperiment ->
            activeUserExperiment.experimentState = null
            abTestExperimentsStateStorage.update(
                listOf(EventParam("_id", QueryValue.IdValue(activeUserExperiment.id))),
                activeUserExperiment
            )
        }
    }

    override fun isActive(): Boolean = active

    fun findActiveUserExperiment(): UserExperiment? {
        return getUserExperiments(stateManager.activeUser)
            .firstOrNull { it.experimentState != null }
    }

    override fun hasState(): Boolean = findActiveUserExperiment() != null

    /**
     * Unlike hasState, checks the given user instead of the active one.
     */
    override fun hasStateFor(user: User): Boolean {
        return getUserExperiments(user)
            .any { it.experimentState != null }
    }

    /**
     * Loads every record and keeps those whose userId equals the user's idKey.
     */
    fun getUserExperiments(user: User): List<UserExperiment> {
        return (abTestExperimentsStateStorage.getAll(
            listOf(
                ColumnFilter("_id", ColumnDef.DEFAULT),
                ColumnFilter("userId", ColumnDef.DEFAULT),
                ColumnFilter("experimentId", ColumnDef.DEFAULT),
                ColumnFilter("runAbility", RunAbilityType.DEFAULT),
                ColumnFilter("involvement", InvolvementType.DEFAULT)
            )
        ) as List<UserExperiment>).filter { it.userId == user.idKey }
    }
}
