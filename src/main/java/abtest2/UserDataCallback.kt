package abtest2

import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.unitywrapper.DTDAnalyticsUnity
import model.RemoteConfig

class UserDataCallback(private val controller: ABTestController) : (RemoteConfig) -> Unit {
    override fun invoke(remoteConfig: RemoteConfig) {
        QueueManager.runIncoming {
            if (controller.involvedExperimentsService.currentMarker() == null) {
                // Notifies the Unity wrapper only with no marker, a listener present, and the
                // offer task ready or without delay.
                if ((controller.taskService.getOfferTask().isAvailable() || controller.taskService.getOfferTask().getDelay() == 0.0)
                    && controller.listener != null
                ) {
                    DTDAnalyticsUnity.b.onReceived(1)
                }
            }
            // The offer task is reset on every config, whichever branch ran.
            controller.taskService.getOfferTask().reset()
            val remoteConfigService = controller.abTestRemoteConfigService
            // Сохраняем конфигурацию только при смене версии
            if (remoteConfigService.getSavedVersion() != remoteConfig.version) {
                remoteConfigService.saveRemoteConfig(remoteConfig)
                remoteConfigService.saveExperiments(remoteConfig.experiments)
            }

            controller.requestOffers(null)
            // Events are handled only if requestOffers left no marker set.
            if (controller.involvedExperimentsService.currentMarker() == null) {
                controller.handleEvent(null)
            }
        }
    }
}
