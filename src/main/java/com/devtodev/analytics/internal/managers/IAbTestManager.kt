/*
 * The contracts the module's parts depend on: the config store, the active project and user, and
 * the event channel that EventController implements.
 */
package com.devtodev.analytics.internal.managers

import com.devtodev.analytics.internal.domain.EventObject
import com.devtodev.analytics.internal.domain.Project
import com.devtodev.analytics.internal.domain.User
import model.ExperimentMarker

interface IAbTestManager {
    /** Publishes the defaults with these values over them. */
    fun setConfig(params: Map<String, Any>)
    fun getConfig(): Map<String, Any>
    /**
     * Experiment ids; AbTestConfigService sends these in an offer request.
     */
    fun getSuitableExperiments(): List<Long>
    fun setSuitableExperiments(suitableExperiments: List<Long>)
    fun setConfigVersion(version: Long)
}

interface IStateManager {
    /**
     * StateManager implements this; requests to the server carry activeUser's userId.
     */
    val activeProject: Project
    val activeUser: User
}

interface IEventController {
    /** Gets each event of the app; null while no one listens. */
    val eventProvider: ((EventObject) -> Unit)?
    val isReportSendingEnable: Boolean
    fun setEventProvider(provider: ((EventObject) -> Unit)?)
    fun setExperimentMarker(marker: ExperimentMarker?)
    fun freezeEvent(event: EventObject)
    fun clearFreezedEvent(): EventObject?
    fun startReportSending()
    fun stopReportSending()
}
