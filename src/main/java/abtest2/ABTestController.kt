package abtest2

import abtest.ResultCallback
import abtest.Status
import com.devtodev.analytics.internal.core.IServicesFactory
import com.devtodev.analytics.internal.domain.EventObject
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.managers.IEventController
import com.devtodev.analytics.unitywrapper.DTDAnalyticsUnity
import experiment.AudienceState
import experiment.ExperimentMarker
import offer.OfferRequest
import profile.UserProfile

internal class ABTestController constructor(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController,
) : ABTestFacade {
    private val abTestConfigService = servicesFactory.getAbTestConfigService()
    private val abTestRemoteConfigService = servicesFactory.getAbTestRemoteConfigService()
    private val involvedExperimentsService = servicesFactory.getInvolvedExperimentsService()
    private val suitableExperimentsService = servicesFactory.getSuitableExperimentsService()
    private val userConfigService = servicesFactory.getUserConfigService()
    private val taskService = servicesFactory.getTaskService()
    private val reportService = servicesFactory.getReportService()
    private val userService = servicesFactory.getUserService()
    private val projectService = servicesFactory.getProjectService()
    private val peopleService = servicesFactory.getPeopleService()
    private var suppressed = false
    private var enabled = true
    internal var listener: ResultCallback? = null
    internal companion object {
        fun reset(controller: ABTestController) {
            with(controller) {
                userConfigService.reset()
                involvedExperimentsService.clearState()
                eventController.setEventProvider(EventListCallback(this))
                resumeReporting()
            }
        }
    }

    override fun activateExperiment() {
        involvedExperimentsService.cachedState?.let {
            if (involvedExperimentsService.isActive()) {
                Logger.info("[A/B-Test Module] Involved experiment is already active")
            } else {
                with(taskService) {
                    secondaryTimer.cancel()
                    involvedExperimentsService.run {
                        activate()
                        persistState()
                    }
                    eventController.apply {
                        setExperimentMarker(involvedExperimentsService.state)
                        setEventProvider(null)
                    }
                }
                resumeReporting()
            }
        } ?: run {
            Logger.debug("[A/B-Test Module] Current user is not involved experiment")
        }
    }

    override fun resetExperiment() {
        val involvedExp = involvedExperimentsService.state
        val suitableExps = suitableExperimentsService.getSuitableExperiments()
        if (involvedExp != null) {
            cancelExperiments(listOf(involvedExp.id))
            Logger.info("[A/B-Test Module] Involved Experiment [${involvedExp.id}] canceled!")
        } else if (suitableExps.isNotEmpty()) {
            cancelExperiments(suitableExps)
            Logger.info("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExps] canceled!")
        } else {
            Logger.info("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
        }
    }

    fun receiveConfig() {
        abTestRemoteConfigService.removeExpiredExperiments()
        requestOffers(null)
        abTestConfigService.receiveABConfig()
        if (!taskService.primaryTimer.isRunning() && taskService.primaryTimer.remaining() > 0) {
            taskService.primaryTimer.schedule {
                suppressed = true
                if (listener != null) {
                    DTDAnalyticsUnity.remoteConfigListener.onReceived(0)
                }
            }
        }
    }

    private fun resumeReporting() {
        eventController.apply {
            clearFreezedEvent()
            startReportSending()
        }
        reportService.sendBufferedEvents()
    }

    fun startEventProcessing() {
        handleEvent(null)
        eventController.setEventProvider { handleEvent(it) }
    }

    override val config: Map<String, Any>
        get() = userConfigService.eventParams

    override fun startActivity() {
        enabled = true

        involvedExperimentsService.run {
            if (hasState()) return
        }

        if (eventController.eventProvider == null) {
            eventController.setEventProvider { handleEvent(it) }
        }
    }

    override fun stopActivity() {
        enabled = false
        if (taskService.secondaryTimer.isRunning()) {
            taskService.secondaryTimer.cancel()
            resumeReporting()
            userConfigService.reset()
            suitableExperimentsService.apply {
                removeSuitableExperiments(getSuitableExperiments())
            }
            if (involvedExperimentsService.cachedState == null) {
                listener?.onResult(
                    Status.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background")
                )
            }
            involvedExperimentsService.clearState()
        }
        eventController.setEventProvider(null)
    }

    fun beginActivation(marker: ExperimentMarker) {
        eventController.stopReportSending()
        taskService.primaryTimer.cancel()
        taskService.secondaryTimer.schedule {
            involvedExperimentsService.state?.let {
                Logger.info("[A/B-Test Module] Involved experiment [${it.id}] was cancelled.\n\tReason: time is over")
                suitableExperimentsService.removeSuitableExperiments(listOf(it.id))
            } ?: run {
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }
            reset(this@ABTestController)
        }
        if (listener != null) {
            DTDAnalyticsUnity.remoteConfigListener.onReceived(1)
        }
        if (listener != null) {
            DTDAnalyticsUnity.remoteConfigListener.onPrepareToChange()
        }
        completeActivation(marker)
    }

    private fun completeActivation(marker: ExperimentMarker) {
        if (userConfigService.isStateApplicable(marker)) {
            listener?.onResult(Status.Success)
        } else {
            val e = Exception("[A/B-Test Module] Involved experiment [${marker.id}] was cancelled.\n\tReason: remote configuration intersection error")
            cancelExperiments(listOf(marker.id))
            listener?.onResult(Status.Failure, e)
        }
    }

    fun cancelExperiments(list: List<Long>) {
        taskService.secondaryTimer.cancel()
        suitableExperimentsService.removeSuitableExperiments(list)
        userConfigService.reset()
        involvedExperimentsService.clearState()
        eventController.setEventProvider(EventListCallback(this))
        resumeReporting()
    }

    fun handleEvent(eventObject: EventObject?) {
        if (suppressed) return
        if (involvedExperimentsService.hasState()) return

        val suitableExpIds = suitableExperimentsService.getExperimentIdsForEvent(eventObject)
        if (eventController.isReportSendingEnable && suitableExpIds.isNotEmpty()) {
            Logger.info("[A/B-Test Module] Suitable experiment is found!")
            eventObject?.let { eventController.freezeEvent(it) }
            reportService.sendBufferedEvents()
            eventController.stopReportSending()
            eventController.setEventProvider(null)
            suitableExperimentsService.setSuitableExperiments(suitableExpIds)
            with(taskService.primaryTimer) {
                if (isRunning()) {
                    cancel()
                    if (listener != null) {
                        DTDAnalyticsUnity.remoteConfigListener.onReceived(1)
                    }
                }
            }

            if (listener != null) {
                DTDAnalyticsUnity.remoteConfigListener.onPrepareToChange()
            }
            taskService.secondaryTimer.schedule {
                involvedExperimentsService.state?.let {
                    suitableExperimentsService.removeSuitableExperiments(listOf(it.id))
                    Logger.info("[A/B-Test Module] Involved experiment [${it.id}] was cancelled.\n\tReason: time is over")
                }
                reset(this@ABTestController)
            }
            abTestConfigService.receiveAbBackendOffers()
        }
    }

    fun requestOffers(request: OfferRequest?) {
        if (suppressed) return

        var audienceParams = AudienceState(
            userProfileDto = UserProfile(
                userLevel = userService.userLevel,
                userProperties = peopleService.getParameters(true)
            ),
            screenInches = projectService.deviceResolution.screenInches,
            userTimezoneId = projectService.deviceConstants.language,
            appVersion = abTestRemoteConfigService.config?.version,
            userLevel = userService.userLevel,
        )
        request?.let {
            audienceParams.run {
                installDate = it.installDate
                userGroup = it.userGroup
                this.tags = it.tags
                currency = it.currency
                lastPurchaseTime = it.lastPurchaseTime
                country = it.country
                isPayer = it.isPayer
                trialId = it.trialId
                abVariant = it.abVariant
                segmentName = it.segmentName
                cohort = it.cohort
                it.lastPurchaseTime?.let { purchaseTime ->
                    if (purchaseTime > 0) hasPurchase = true
                }
                installDate?.let { date ->
                    val diff = System.currentTimeMillis() - date
                    daysSinceInstall = kotlin.math.floor(diff / (24.0 * 60.0 * 60.0 * 1000.0)).toLong()
                }
            }
        }

        suitableExperimentsService.run {
            clearSuitableExperiments()
            applySettings(audienceParams)
        }
    }
}
