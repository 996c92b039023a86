/*
 * Handles the server's answer to an offer request on the incoming queue, given the offers the user
 * was placed in and the experiments that were suitable. An empty offer list counts as a refusal:
 * the listener gets a failure, the secondary timer stops, the suitable experiments are excluded in
 * remote config, and the controller is reset. A non-empty list is accepted only while the
 * secondary timer is still running. A later answer is reported as a timeout, but only when the
 * controller is enabled.
 */
package abtest2

import abtest.Status
import abtest2.ABTestController.Companion.reset
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager
import model.ExperimentMarker
import model.SuitableExperiments
import model.ExperimentOffer

class OfferReceivedCallback(private val controller: ABTestController) : (List<ExperimentOffer>, SuitableExperiments) -> Unit {
    override fun invoke(involvedExp: List<ExperimentOffer>, suitableExp: SuitableExperiments) {
        QueueManager.runIncoming {
            if (involvedExp.isEmpty()) {
                // Если с сервера не пришло назначение
                controller.listener?.onResult(Status.Failure, Exception("[A/B-Test Module] The Server refused to conduct the experiment"))
                controller.taskService.getSecondaryTimer()?.stop()
                controller.abTestRemoteConfigService.excludeSuitableExperiments(suitableExp.experiments)
                reset(controller)
                Logger.info("[A/B-Test Module] Suitable experiments [${suitableExp.experiments}] marked as refused")
            } else {
                // Если с сервера пришло назначение
                if (controller.taskService.getSecondaryTimer()?.isRunning() == true) {
                    // Only the first offer is used; for example, offers for experiments 7 and 9
                    // produce a marker for experiment 7 alone.
                    val offer = involvedExp.firstOrNull()
                    offer?.let {
                        val marker = ExperimentMarker(it.experimentId, it.group)
                        Logger.info("[A/B-Test Module] Offer accept experiment id:[${it.experimentId}] group:[${it.group}]")
                        // The marker is stored before activation completes, so state checks such
                        // as the error handler's find a marker from this point on.
                        controller.involvedExperimentsService.setState(marker)
                        controller.completeActivation(marker)
                    }
                } else {
                    // A timer that is stopped or absent means the wait has expired; when the
                    // controller is disabled, the late offer is dropped without a reset.
                    if (controller.enabled) {
                        controller.listener?.onResult(Status.Failure, Exception("[A/B-Test Module] Offer from devtodev not received within the allotted ${controller.taskService.getSecondaryTimer()?.delaySeconds} seconds"))
                        controller.suitableExperimentsService.removeSuitableExperiments(suitableExp.experiments)
                        Logger.warning("[A/B-Test Module] Suitable experiments [${suitableExp.experiments}] marked as refused")
                        reset(controller)
                    }
                }
            }
        }
    }
}
