/*
 * Builds the module in one start call. It creates the state manager, the services and the
 * controller, then fills the config service's and the state manager's handler slots so that server
 * replies and user changes reach the controller. The config request goes onto the incoming queue
 * last, after the facade is initialized. The lateinit properties can be read only after start;
 * before that, Kotlin throws UninitializedPropertyAccessException.
 */
package com.devtodev.analytics.internal.core

import abtest.AbTestManager
import abtest.ResultCallback
import abtest2.ABTestController
import abtest2.AbTestFacade
import abtest2.ClearStateTask
import abtest2.ExperimentErrorHandler
import abtest2.OfferReceivedCallback
import abtest2.OfferTimeoutCheck
import abtest2.ResetStateTask
import abtest2.SuitableExperimentsListener
import abtest2.UserChangeHandler
import abtest2.UserDataCallback
import abtest2.UserDataListener
import app.version.DefaultParamsCache
import app.version.ScreenSize
import com.devtodev.analytics.internal.lifecycle.LifecycleRepository
import com.devtodev.analytics.internal.managers.EventController
import com.devtodev.analytics.internal.managers.StateManager
import com.devtodev.analytics.internal.queue.QueueManager

/**
 * The start of the A/B-test module. After start, the app reaches it through abTest (the facade),
 * eventController (its events), stateManager (user, level, profile) and lifecycle (background
 * and foreground).
 */
object Core {
    /**
     * Created with Core itself rather than in start, because ServicesFactory hands it to
     * ExperimentStarter while it is being built, and a second start shares it.
     */
    internal val abTestDefaultParamsCache = DefaultParamsCache()
    lateinit var abTest: AbTestFacade
        private set
    lateinit var eventController: EventController
        private set
    lateinit var stateManager: StateManager
        private set
    lateinit var lifecycle: LifecycleRepository
        private set

    /**
     * Creates the services and the controller against the server at serverUrl, registers the
     * handlers and asks for the config. The waits are in seconds: the config wait reports to the
     * Unity side whether the config came in time, the offer wait bounds an offer request.
     */
    fun start(
        serverUrl: String,
        defaults: Map<String, Any>,
        listener: ResultCallback,
        screenSize: ScreenSize,
        userCounting: Boolean = true,
        configWaitSeconds: Double = 10.0,
        offerWaitSeconds: Double = 10.0
    ): AbTestFacade {
        // The defaults go to AbTestManager first, before any service built on it exists.
        AbTestManager.updateDefaults(defaults)
        stateManager = StateManager()
        // The two waits (seconds) travel through the factory into DoubleRange.
        val factory = ServicesFactory(serverUrl, stateManager, screenSize, userCounting, configWaitSeconds, offerWaitSeconds)
        eventController = EventController(factory.getReportService())
        val controller = ABTestController(factory, eventController)
        controller.listener = listener
        // Every slot is filled before receiveConfig is queued; a reply handled earlier would reach
        // only the empty default lambdas.
        factory.getAbTestConfigService().apply {
            userDataCallback = UserDataCallback(controller)
            userDataListener = UserDataListener(controller)
            offerReceivedCallback = OfferReceivedCallback(controller)
            offerTimeoutCheck = OfferTimeoutCheck(controller)
            errorHandler = ExperimentErrorHandler(controller)
        }
        stateManager.apply {
            userChangeHandler = UserChangeHandler(controller)
            usersRemovedListener = SuitableExperimentsListener(controller)
            levelChangeTask = ResetStateTask(controller)
            profileChangeTask = ClearStateTask(controller)
        }
        lifecycle = LifecycleRepository()
        abTest = AbTestFacade()
        abTest.initialize(controller, lifecycle)
        // Queued rather than called, so the request starts from the incoming thread like the other
        // state changes, and only once abTest is initialized.
        QueueManager.runIncoming { controller.receiveConfig() }
        return abTest
    }
}
