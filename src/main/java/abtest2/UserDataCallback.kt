/*
 * Handles a received RemoteConfig on the incoming queue. With no stored marker and a listener set,
 * it reports success to the Unity remote-config listener if the primary timer is running or has a
 * zero delay, and it stops that timer in every case. The config and its experiments are stored
 * only when their version differs from the saved one. Offers are then requested, and events are
 * handled only while no marker exists.
 */
package abtest2

import abtest.Status
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.unitywrapper.DTDAnalyticsUnity
import model.RemoteConfig

class UserDataCallback(private val controller: ABTestController) : (RemoteConfig) -> Unit {
    override fun invoke(remoteConfig: RemoteConfig) {
        QueueManager.runIncoming {
            if (controller.involvedExperimentsService.getState() == null) {
                if ((controller.taskService.getPrimaryTimer()?.isRunning() == true || controller.taskService.getPrimaryTimer()?.delaySeconds == 0.0)
                    && controller.listener != null
                ) {
                    DTDAnalyticsUnity.remoteConfigListener.onReceived(Status.Success.code)
                }
            }
            controller.taskService.getPrimaryTimer()?.stop()
            val remoteConfigService = controller.abTestRemoteConfigService
            // Сохраняем конфигурацию только при смене версии
            if (remoteConfigService.getConfigVersion() != remoteConfig.version) {
                remoteConfigService.updateRemoteConfig(remoteConfig)
                remoteConfigService.updateRemoteExperiments(remoteConfig.experiments)
            }

            controller.requestOffers(null)
            if (controller.involvedExperimentsService.getState() == null) {
                controller.handleEvent(null)
            }
        }
    }
}
