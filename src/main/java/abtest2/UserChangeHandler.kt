/*
 * Reacts to a user switch, given the previous user, but only when the project counts users and a
 * listener is set. It stops the secondary timer and reloads the suitable experiments. It then
 * clears the event marker and provider, the stored state, the suitable list and the active
 * experiment, and only after that ensures user experiments and receives the config. If a marker is
 * found afterwards, activation begins. Otherwise event processing restarts; if the previous user
 * had experiment state, user config is reset and success is reported first.
 */
package abtest2

import abtest.Status
import com.devtodev.analytics.internal.domain.User
import com.devtodev.analytics.unitywrapper.DTDAnalyticsUnity

class UserChangeHandler(private val controller: ABTestController) : (User) -> Unit {
    override fun invoke(prevUser: User) {
        if (controller.projectService.isUserCounting()) {
            // Without a listener, none of the state is reset.
            if (controller.listener == null) return

            controller.taskService.getSecondaryTimer()?.stop()
            controller.suitableExperimentsService.loadSuitableExperiments()

            controller.eventController.setExperimentMarker(null)
            controller.eventController.setEventProvider(null)
            controller.involvedExperimentsService.setState(null)
            controller.suitableExperimentsService.clearSuitableExperiments()
            controller.involvedExperimentsService.deactivate()
            controller.abTestRemoteConfigService.ensureUserExperiments()

            controller.receiveConfig()
            val marker = controller.involvedExperimentsService.getState()
            if (marker != null) {
                controller.beginActivation(marker)
            } else {
                if (controller.involvedExperimentsService.hasStateFor(prevUser)) {
                    controller.userConfigService.reset()
                    if (controller.listener != null) {
                        DTDAnalyticsUnity.remoteConfigListener.onPrepareToChange()
                    }
                    controller.listener?.onResult(Status.Success)

                    controller.startEventProcessing()
                } else {
                    controller.startEventProcessing()
                }
            }
        }
    }
}
