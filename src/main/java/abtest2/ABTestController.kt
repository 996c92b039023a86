/*
 * Drives the A/B-test lifecycle. Incoming events are matched against suitable experiments, which
 * pauses report sending and asks the backend for offers; an involved experiment is then activated
 * or cancelled. Two timers from the task service bound the waits. The primary one limits how long
 * receipt of the config may take. The secondary one limits the wait from a match, or from the
 * start of activation, until activation, and cancels on expiry. The event controller's provider is
 * switched between handleEvent, an EventListCallback and null to control whether events are
 * inspected, and resumeReporting restores sending after activation, cancellation or reset.
 */
package abtest2

import abtest.ResultCallback
import abtest.Status
import com.devtodev.analytics.internal.core.IServicesFactory
import com.devtodev.analytics.internal.domain.EventObject
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.managers.IEventController
import com.devtodev.analytics.unitywrapper.DTDAnalyticsUnity
import model.AudienceState
import model.ExperimentMarker
import model.UserData
import model.UserProfile

class ABTestController(
    servicesFactory: IServicesFactory,
    internal val eventController: IEventController,
) : AbTestLogic {
    internal val abTestConfigService = servicesFactory.getAbTestConfigService()
    internal val abTestRemoteConfigService = servicesFactory.getAbTestRemoteConfigService()
    internal val involvedExperimentsService = servicesFactory.getInvolvedExperimentsService()
    internal val suitableExperimentsService = servicesFactory.getSuitableExperimentsService()
    internal val userConfigService = servicesFactory.getUserConfigService()
    internal val taskService = servicesFactory.getTaskService()
    private val reportService = servicesFactory.getReportService()
    private val userService = servicesFactory.getUserService()
    internal val projectService = servicesFactory.getProjectService()
    private val peopleService = servicesFactory.getPeopleService()
    /**
     * Set to true only by the primary timer's expiry in receiveConfig. While it is true,
     * handleEvent and requestOffers return at once. No other code writes this private field, so
     * once set it stays set for this controller.
     */
    private var suppressed = false
    internal var enabled = true
    internal var listener: ResultCallback? = null
    internal companion object {
        /**
         * Teardown shared by both secondary-timer callbacks. It clears user config and involved
         * state, reinstalls an EventListCallback as provider and restarts reporting. Unlike
         * cancelExperiments, it does not stop the timer or touch the suitable set, because the
         * callers remove the involved experiment themselves before calling it.
         */
        fun reset(controller: ABTestController) {
            with(controller) {
                userConfigService.reset()
                involvedExperimentsService.clearState()
                eventController.setEventProvider(EventListCallback(this))
                resumeReporting()
            }
        }
    }

    /**
     * Acts only when a cached involved state exists and is not yet active. It stops the secondary
     * timeout so it cannot cancel the experiment, then activates and persists the state. Later
     * events are tagged with the state's marker and the provider is detached so no further events
     * are matched. Reporting then resumes so frozen and buffered events go out.
     */
    override fun activateExperiment() {
        involvedExperimentsService.getCachedState()?.let {
            if (involvedExperimentsService.isActive()) {
                Logger.info("[A/B-Test Module] Involved experiment is already active")
            } else {
                with(taskService) {
                    getSecondaryTimer()?.stop()
                    involvedExperimentsService.run {
                        activate()
                        persistState()
                    }
                    eventController.apply {
                        setExperimentMarker(involvedExperimentsService.getState())
                        setEventProvider(null)
                    }
                }
                resumeReporting()
            }
        } ?: run {
            Logger.debug("[A/B-Test Module] Current user is not involved experiment")
        }
    }

    /**
     * An involved experiment takes precedence: only its id is cancelled, and other suitable
     * experiments stay in place. Without one, every currently suitable experiment is cancelled.
     */
    override fun resetExperiment() {
        val involvedExp = involvedExperimentsService.getState()
        val suitableExps = suitableExperimentsService.getSuitableExperiments()
        if (involvedExp != null) {
            cancelExperiments(listOf(involvedExp.experimentId))
            Logger.info("[A/B-Test Module] Involved Experiment [${involvedExp.experimentId}] canceled!")
        } else if (suitableExps.isNotEmpty()) {
            cancelExperiments(suitableExps)
            Logger.info("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExps] canceled!")
        } else {
            Logger.info("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
        }
    }

    /**
     * Order matters here. Expired experiments are dropped before requestOffers(null) rebuilds the
     * suitable set, and only then is the AB config fetched. The primary timer starts only if it is
     * idle and has a positive delay; a null timer yields 0.0 and is skipped. On expiry it
     * suppresses further matching and, when a listener is set, reports Status.Failure to the Unity
     * listener.
     */
    fun receiveConfig() {
        abTestRemoteConfigService.removeExpiredExperiments()
        requestOffers(null)
        abTestConfigService.receiveABConfig()
        if (taskService.getPrimaryTimer()?.isRunning() == false && (taskService.getPrimaryTimer()?.delaySeconds ?: 0.0) > 0) {
            taskService.getPrimaryTimer()?.start {
                suppressed = true
                if (listener != null) {
                    DTDAnalyticsUnity.remoteConfigListener.onReceived(Status.Failure.code)
                }
            }
        }
    }

    /**
     * Undoes the pause set in handleEvent. It drops the frozen event, re-enables report sending,
     * then flushes the events that were buffered while sending was stopped.
     */
    private fun resumeReporting() {
        eventController.apply {
            clearFreezedEvent()
            startReportSending()
        }
        reportService.sendBufferedEvents()
    }

    /**
     * Runs one check with no event, which handleEvent treats as nothing to freeze, before hooking
     * handleEvent in for later events.
     */
    fun startEventProcessing() {
        handleEvent(null)
        eventController.setEventProvider { handleEvent(it) }
    }

    override val config: Map<String, Any>
        get() = userConfigService.getEventParams()

    /**
     * While an involved experiment exists, no provider is attached. An existing provider is kept
     * rather than replaced.
     */
    override fun startActivity() {
        enabled = true

        involvedExperimentsService.run {
            if (hasState()) return
        }

        if (eventController.eventProvider == null) {
            eventController.setEventProvider { handleEvent(it) }
        }
    }

    /**
     * A running secondary timer means a match or an activation is pending, so that wait is
     * abandoned. Reporting resumes, config and all suitable experiments are dropped, and the
     * listener gets Failure unless a cached involved state exists. The event provider is detached
     * in every case.
     */
    override fun stopActivity() {
        enabled = false
        if (taskService.getSecondaryTimer()?.isRunning() == true) {
            taskService.getSecondaryTimer()?.stop()
            resumeReporting()
            userConfigService.reset()
            suitableExperimentsService.apply {
                removeSuitableExperiments(getSuitableExperiments())
            }
            if (involvedExperimentsService.getCachedState() == null) {
                listener?.onResult(
                    Status.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background")
                )
            }
            involvedExperimentsService.clearState()
        }
        eventController.setEventProvider(null)
    }

    /**
     * Pauses reporting and swaps the config-receipt timeout for the activation timeout, whose
     * expiry removes the involved experiment and calls reset. When a listener is set, the Unity
     * listener hears Success and then onPrepareToChange before completeActivation decides the
     * outcome.
     */
    fun beginActivation(marker: ExperimentMarker) {
        eventController.stopReportSending()
        taskService.getPrimaryTimer()?.stop()
        taskService.getSecondaryTimer()?.start {
            involvedExperimentsService.getState()?.let {
                Logger.info("[A/B-Test Module] Involved experiment [${it.experimentId}] was cancelled.\n\tReason: time is over")
                suitableExperimentsService.removeSuitableExperiments(listOf(it.experimentId))
            } ?: run {
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }
            reset(this@ABTestController)
        }
        if (listener != null) {
            DTDAnalyticsUnity.remoteConfigListener.onReceived(Status.Success.code)
        }
        if (listener != null) {
            DTDAnalyticsUnity.remoteConfigListener.onPrepareToChange()
        }
        completeActivation(marker)
    }

    /**
     * Succeeds only if the user config service accepts the marker. Otherwise the experiment is
     * cancelled first, so the listener receives Failure after the state is already cleared.
     */
    internal fun completeActivation(marker: ExperimentMarker) {
        if (userConfigService.isStateApplicable(marker)) {
            listener?.onResult(Status.Success)
        } else {
            val e = Exception("[A/B-Test Module] Involved experiment [${marker.experimentId}] was cancelled.\n\tReason: remote configuration intersection error")
            cancelExperiments(listOf(marker.experimentId))
            listener?.onResult(Status.Failure, e)
        }
    }

    /**
     * Stops the activation timeout first so it cannot run reset later. It then removes the given
     * ids from the suitable set, clears config and involved state, reinstalls EventListCallback
     * and resumes reporting.
     */
    fun cancelExperiments(list: List<Long>) {
        taskService.getSecondaryTimer()?.stop()
        suitableExperimentsService.removeSuitableExperiments(list)
        userConfigService.reset()
        involvedExperimentsService.clearState()
        eventController.setEventProvider(EventListCallback(this))
        resumeReporting()
    }

    /**
     * Does nothing while suppressed or while an experiment is involved. A match counts only while
     * report sending is enabled, so an event arriving after sending was stopped below is ignored
     * until reporting resumes.
     */
    fun handleEvent(eventObject: EventObject?) {
        if (suppressed) return
        if (involvedExperimentsService.hasState()) return

        val suitableExpIds = suitableExperimentsService.getExperimentIdsForEvent(eventObject)
        if (eventController.isReportSendingEnable && suitableExpIds.isNotEmpty()) {
            Logger.info("[A/B-Test Module] Suitable experiment is found!")
            // The triggering event is held back and earlier buffered events are flushed. Sending
            // then stops and the provider is detached, so later events stay buffered until
            // resumeReporting.
            eventObject?.let { eventController.freezeEvent(it) }
            reportService.sendBufferedEvents()
            eventController.stopReportSending()
            eventController.setEventProvider(null)
            suitableExperimentsService.setSuitableExperiments(suitableExpIds)
            // A running config-receipt timer is stopped and reported as Success, since a match has
            // been found.
            taskService.getPrimaryTimer()?.run {
                if (isRunning()) {
                    stop()
                    if (listener != null) {
                        DTDAnalyticsUnity.remoteConfigListener.onReceived(Status.Success.code)
                    }
                }
            }

            if (listener != null) {
                DTDAnalyticsUnity.remoteConfigListener.onPrepareToChange()
            }
            // Bounds the wait for backend offers. On expiry the involved experiment, if any,
            // leaves the suitable set before the shared reset.
            taskService.getSecondaryTimer()?.start {
                involvedExperimentsService.getState()?.let {
                    suitableExperimentsService.removeSuitableExperiments(listOf(it.experimentId))
                    Logger.info("[A/B-Test Module] Involved experiment [${it.experimentId}] was cancelled.\n\tReason: time is over")
                }
                reset(this@ABTestController)
            }
            abTestConfigService.receiveAbBackendOffers()
        }
    }

    /**
     * With a null request, only profile, screen diagonal, language and level are filled in. The
     * previous suitable set is cleared before the new audience is applied.
     */
    fun requestOffers(request: UserData?) {
        if (suppressed) return

        val audienceParams = AudienceState(
            profile = UserProfile(
                userLevel = userService.userLevel,
                userProperties = peopleService.getParameters(true)
            ),
            displayDiagonal = projectService.deviceResolution.screenInches,
            language = projectService.deviceConstants.language,
            level = userService.userLevel,
        )
        request?.let {
            audienceParams.run {
                country = it.country
                source = it.source
                payingUser = it.payingUser
                created = it.created
                firstVersion = it.firstVersion
                newUser = it.newUser
                pCapacity = it.pCapacity
                pCount = it.pCount
                pSum = it.pSum
                sbsCount = it.sbsCount
                sbsSum = it.sbsSum
                sbsStatus = it.sbsStatus
                channel = it.channel
                campaign = it.campaign
                // Lifetime is counted in whole days since created, in milliseconds. For example,
                // created 36 hours ago gives 129600000 / 86400000 = 1.5, which is floored to 1.
                created?.let { date ->
                    val diff = System.currentTimeMillis() - date
                    lifetime = kotlin.math.floor(diff / (24.0 * 60.0 * 60.0 * 1000.0)).toLong()
                }
            }
        }

        suitableExperimentsService.run {
            clearSuitableExperiments()
            applySettings(audienceParams)
        }
    }
}
