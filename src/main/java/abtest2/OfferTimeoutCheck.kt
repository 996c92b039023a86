/*
 * Checks the pending suitable experiments. While the secondary timer is running, it asks the
 * config service for backend offers again. Once the timer has stopped, an enabled controller
 * reports a timeout failure, removes those experiments from the suitable list and resets. With no
 * suitable experiments it does nothing.
 */
package abtest2

import abtest.Status
import abtest2.ABTestController.Companion.reset
import com.devtodev.analytics.internal.logger.Logger

class OfferTimeoutCheck(private val controller: ABTestController) : () -> Unit {
    override fun invoke() {
        val suitableExperiments = controller.suitableExperimentsService.getSuitableExperiments()
        if (suitableExperiments.isNotEmpty()) {
            if (controller.taskService.getSecondaryTimer()?.isRunning() == true) {
                controller.abTestConfigService.receiveAbBackendOffers()
            } else {
                if (controller.enabled) {
                    controller.listener?.onResult(Status.Failure, Exception("[A/B-Test Module] Offer from devtodev not received within the allotted ${controller.taskService.getSecondaryTimer()?.delaySeconds} seconds"))
                    controller.suitableExperimentsService.removeSuitableExperiments(suitableExperiments)
                    Logger.info("[A/B-Test Module] Suitable experiments [${suitableExperiments}] marked as refused")
                    reset(controller)
                }
            }
        }
    }
}
