/*
 * Error callback that acts only while no experiment marker is stored: it logs the exception,
 * reports Status.Failure to the listener, then resets the controller.
 */
package abtest2

import abtest.Status
import abtest2.ABTestController.Companion.reset
import com.devtodev.analytics.internal.logger.Logger

class ExperimentErrorHandler(private val controller: ABTestController) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        if (controller.involvedExperimentsService.getState() == null) {
            Logger.error("", error)
            controller.listener?.onResult(Status.Failure, error)
            reset(controller)
        }
    }
}
