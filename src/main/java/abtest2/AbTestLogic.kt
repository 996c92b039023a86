/*
 * Operations the facade forwards: experiment activation and reset, config reading, and activity.
 */
package abtest2

/**
 * The A/B-test logic that AbTestFacade forwards its calls to.
 */
interface AbTestLogic {
    fun activateExperiment()
    fun resetExperiment()
    val config: Map<String, Any>
    fun startActivity()
    fun stopActivity()
}
