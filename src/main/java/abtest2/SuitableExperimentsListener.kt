package abtest2

class SuitableExperimentsListener(private val controller: ABTestController) : (List<String>) -> Unit {
    override fun invoke(suitable: List<String>) {
        // Clears stored user experiments for the listed suitable experiments.
        controller.abTestRemoteConfigService.clearUserExperiments(suitable)
    }
}
