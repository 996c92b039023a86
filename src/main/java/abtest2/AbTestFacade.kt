/*
 * Implements AbTestService by forwarding calls to an AbTestLogic that only initialize sets, and
 * initialize also registers a lifecycle listener with the given repository. Reset, apply, start,
 * stop and the background and foreground transitions are posted through QueueManager.runIncoming,
 * so they run on the incoming queue and not on the caller's thread. getConfig reads the logic
 * directly. Until initialize runs, reset and apply log an error and getConfig returns an empty
 * map.
 */
package abtest2

import com.devtodev.analytics.internal.lifecycle.ILifecycle
import com.devtodev.analytics.internal.lifecycle.ILifecycleRepository
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager

class AbTestFacade : AbTestService {
    /**
     * Null until initialize; the queued lambdas read it when they run, not when they are posted.
     */
    private var logic: AbTestLogic? = null
    private val lifecycleListener = LifecycleListener()

    private fun logError(methodName: String) {
        Logger.error("In the $methodName method error has occurred: The SDK is not initialized yet!", null)
    }

    override fun resetConfig() {
        QueueManager.runIncoming {
            logic?.resetExperiment() ?: logError("resetConfig")
        }
    }

    override fun getConfig(): Map<String, Any> {
        return logic?.config ?: emptyMap()
    }

    override fun startActivity() {
        QueueManager.runIncoming {
            logic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            logic?.stopActivity()
        }
    }

    override fun initialize(abTestLogic: AbTestLogic, lifecycleRepository: ILifecycleRepository) {
        logic = abTestLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun applyConfig() {
        QueueManager.runIncoming {
            logic?.activateExperiment() ?: logError("applyConfig")
        }
    }

    private inner class LifecycleListener : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming(EnterBackgroundTask(this@AbTestFacade))
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming(EnterForegroundTask(this@AbTestFacade))
        }
    }
}
