/*
 * Builds the module's services for one start call and hands them out through IServicesFactory,
 * which Core passes to ABTestController. Each service is created once, at construction, so every
 * getter returns the same instance on each call. Two Repository instances are shared so that what
 * one service stores, the others load. experiments goes to AbTestController, ExperimentFilter and
 * ExperimentStarter. userExperiments goes to AbTestController, ExperimentStateManager and
 * ExperimentFilter. The config repository is created inline for AbTestController alone.
 */
package com.devtodev.analytics.internal.core

import abtest.AbTestManager
import abtest.audience.AbTestApi
import abtest.audience.AbTestController
import abtest.audience.DoubleRange
import abtest.audience.EventParamsSource
import abtest.audience.ExperimentFilter
import abtest.audience.ExperimentStarter
import abtest.audience.ExperimentStateHolder
import abtest.audience.ExperimentStateManager
import abtest.audience.ExperimentsProvider
import abtest.audience.TimerProvider
import app.version.ScreenSize
import com.devtodev.analytics.internal.managers.StateManager
import com.devtodev.analytics.internal.services.AbTestConfigService
import com.devtodev.analytics.internal.services.PeopleService
import com.devtodev.analytics.internal.services.ProjectService
import com.devtodev.analytics.internal.services.ReportService
import com.devtodev.analytics.internal.services.UserService
import com.devtodev.analytics.internal.storage.Repository

/**
 * The controller reaches every service through these getters instead of creating its own.
 */
interface IServicesFactory {
    fun getAbTestConfigService(): AbTestConfigService
    fun getAbTestRemoteConfigService(): AbTestApi
    fun getInvolvedExperimentsService(): ExperimentStateHolder
    fun getSuitableExperimentsService(): ExperimentsProvider
    fun getUserConfigService(): EventParamsSource
    fun getTaskService(): TimerProvider
    fun getReportService(): ReportService
    fun getUserService(): UserService
    fun getProjectService(): ProjectService
    fun getPeopleService(): PeopleService
}

/**
 * Creates each service once, over three in-memory repositories: the configs, the experiments and
 * the users' experiment records.
 */
class ServicesFactory(
    serverUrl: String,
    stateManager: StateManager,
    screenSize: ScreenSize,
    userCounting: Boolean,
    configWaitSeconds: Double,
    offerWaitSeconds: Double
) : IServicesFactory {
    /**
     * Shared by several services below; replacing either with a fresh Repository per service would
     * split what they see.
     */
    private val experiments = Repository()
    private val userExperiments = Repository()
    /**
     * The third Repository is made inline, so no other service holds it.
     */
    private val remoteConfigService = AbTestController(stateManager, AbTestManager, Repository(), experiments, userExperiments)
    private val involvedExperimentsService = ExperimentStateManager(stateManager, userExperiments)
    private val suitableExperimentsService = ExperimentFilter(experiments, userExperiments, stateManager, AbTestManager)
    /**
     * Takes Core's cache object, so all starts write defaults into the same instance.
     */
    private val userConfigService = ExperimentStarter(stateManager, AbTestManager, experiments, Core.abTestDefaultParamsCache)
    /**
     * Holds the config wait and then the offer wait, in seconds, in the order Core.start passed
     * them.
     */
    private val taskService = DoubleRange(configWaitSeconds, offerWaitSeconds)
    /**
     * configService and reportService both talk to the same serverUrl.
     */
    private val configService = AbTestConfigService(serverUrl, stateManager, AbTestManager)
    private val reportService = ReportService(serverUrl)
    private val userService = UserService(stateManager)
    private val projectService = ProjectService(screenSize, userCounting)
    private val peopleService = PeopleService(stateManager)

    override fun getAbTestConfigService() = configService
    override fun getAbTestRemoteConfigService() = remoteConfigService
    override fun getInvolvedExperimentsService() = involvedExperimentsService
    override fun getSuitableExperimentsService() = suitableExperimentsService
    override fun getUserConfigService() = userConfigService
    override fun getTaskService() = taskService
    override fun getReportService() = reportService
    override fun getUserService() = userService
    override fun getProjectService() = projectService
    override fun getPeopleService() = peopleService
}
