/*
 * Turns an experiment group's parameter values into a typed config and stores it in abTestManager.
 * isStateApplicable finds the marker's experiment within the active project, converts each
 * parameter's value for the marker's group to the type of the default value with the same name,
 * and stores whatever converted. It returns false when defaults are empty or any value could not
 * be converted. getEventParams reads that config back and reset empties it.
 */
package abtest.audience

import model.Experiment
import model.ExperimentMarker
import app.logging.LogMessage
import app.version.DefaultParamsCache
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.managers.IAbTestManager
import com.devtodev.analytics.internal.managers.IStateManager
import com.devtodev.analytics.internal.storage.IRepository

class ExperimentStarter(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val experimentsStorage: IRepository,
    private val defaultParamsCache: DefaultParamsCache
) : EventParamsSource {

    override fun isStateApplicable(marker: ExperimentMarker): Boolean {
        val defaultParams = defaultParamsCache.defaultParams
        // With no defaults there is no target type for any value, so the start is refused before
        // any lookup.
        if (defaultParams.isEmpty()) {
            Logger.error("[A/B-Test Module] Default parameters is empty, the start of the experiment is impossible")
            return false
        }

        //Load active project
        val activeProject = stateManager.activeProject

        //Load list of Experiments by active project
        val experiment = experimentsStorage.getAll(Experiment.columnFilters()).filter { (it as Experiment).projectId == activeProject.idKey }
            .map { it as Experiment }.firstOrNull { it.experimentId == marker.experimentId }

        experiment?.let {
            val params = mutableMapOf<String, Any>()
            var testParam: String?
            var actualParam: Any?
            var acceptable = true
            for (param in experiment.params) {
                // A group with no value becomes an empty string, which fails for numeric defaults
                // but turns into false for a Boolean and into an empty string for a String.
                testParam = param.values[marker.group] ?: ""

                // A missing default value or an unsupported type leaves the remote value unusable
                actualParam = when (defaultParams[param.name]) {
                    is Boolean -> testParam.toBoolean()
                    is Int -> testParam.toIntOrNull()
                    is Long -> testParam.toLongOrNull()
                    is Double -> testParam.toDoubleOrNull()
                    is Float -> testParam.toFloatOrNull()
                    is String -> testParam
                    else -> null
                }

                // Converted values go into the config; e.g. an Int default with "42" stores 42,
                // while "abc" logs an error and makes the result false.
                actualParam?.also { value ->
                    params[param.name] = value
                } ?:
                run {
                    Logger.error(
                        LogMessage.create("[A/B-Test Module] Remote value for the key [")
                            .append(param.name)
                            .append("] can't be cast to default value type!")
                            .toString()
                    )
                    acceptable = false
                }
            }
            // Set even when some values failed, so the config holds only the parameters that
            // converted.
            abTestManager.setConfig(params)
            return acceptable
        }

        // No experiment with the marker's id in the active project: the config is left unchanged
        // and the start is allowed.
        return true
    }

    override fun getEventParams(): Map<String, Any> {
        return abTestManager.getConfig()
    }

    override fun reset() {
        abTestManager.setConfig(mapOf())
    }
}
