/*
 * Passes the received suitable experiment ids to clearUserExperiments in remote config.
 */
package abtest2

class SuitableExperimentsListener(private val controller: ABTestController) : (List<Long>) -> Unit {
    override fun invoke(suitable: List<Long>) {
        controller.abTestRemoteConfigService.clearUserExperiments(suitable)
    }
}
