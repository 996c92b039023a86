/*
 * Picks which stored experiments apply to the active user and checks their audience conditions
 * against user state or an incoming event. loadActiveExperiments is the shared source: it matches
 * active user-experiment rows with the active project's experiments, skipping ids excluded by
 * removeSuitableExperiments until loadSuitableExperiments clears the exclusions. applySettings
 * should run before evaluation, because it stores the audience state that backend conditions read
 * and builds the per-experiment key lists that event conditions need. getExperimentIdsForEvent
 * runs evaluateExperiment on each experiment, which uses extractValue to read a value and
 * compareValue to test it against the rule. The suitable-id list itself is kept in abTestManager,
 * not in this class.
 */
package abtest.audience

import model.AudienceState
import model.Experiment
import model.ExperimentAudience
import model.RuleSource
import model.UserExperiment
import database.ColumnDef
import database.ColumnFilter
import database.InvolvementType
import database.RunAbilityType
import app.version.Version
import app.version.VersionCompare
import com.devtodev.analytics.internal.domain.EventObject
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.managers.IAbTestManager
import com.devtodev.analytics.internal.managers.IStateManager
import com.devtodev.analytics.internal.storage.IRepository
import org.json.JSONArray
import org.json.JSONObject

class ExperimentFilter(
    private val experimentsStorage: IRepository,
    private val stateStorage: IRepository,
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager
): ExperimentsProvider {
    /**
     * Set by applySettings; while it is null, every backend-sourced condition yields no value and
     * fails its experiment.
     */
    private var audienceState: AudienceState? = null
    /**
     * One entry per loaded experiment that has conditions, holding its distinct condition keys;
     * event conditions pass only when the event code is one of these keys.
     */
    private var audienceExperiments: List<ExperimentAudience> = emptyList()
    /**
     * Grows with each removeSuitableExperiments call (duplicates included) and is emptied only by
     * loadSuitableExperiments.
     */
    private val excludedExperimentIds = arrayListOf<Long>()

    /**
     * Reads from storage on every call, so callers get freshly loaded experiments rather than a
     * cached list.
     */
    private fun loadActiveExperiments(): List<Experiment> {
        val activeUser = stateManager.activeUser

        //Load the active user's experiment states that are marked active
        val userExperimentPairs = stateStorage.getAll(
            listOf(
                ColumnFilter(
                    "_id",
                    ColumnDef.DEFAULT
                ),
                ColumnFilter(
                    "userId",
                    ColumnDef.DEFAULT
                ),
                ColumnFilter(
                    "experimentId",
                    ColumnDef.DEFAULT
                ),
                ColumnFilter(
                    "runAbility",
                    RunAbilityType.DEFAULT
                ),
                ColumnFilter(
                    "involvement",
                    InvolvementType.DEFAULT
                )
            )
        ).filter {
            // The cast assumes the state repository returns only UserExperiment rows; any other
            // type would throw here.
            val userExperiment = it as UserExperiment
            userExperiment.userId == activeUser.idKey && userExperiment.active
        }
            .map { it as UserExperiment }

        // Collects the experiment ids the active user takes part in, used as the membership test
        // below.
        val userExperimentIds = arrayListOf<Long>()
        userExperimentPairs.forEach {
            userExperimentIds.add(it.experimentId)
        }
        //Load Experiments of the active project that are not excluded and belong to the active user
        return experimentsStorage.getAll(Experiment.columnFilters()).filter { obj ->
            val ex = obj as Experiment
            // An experiment is kept only if it belongs to the active project, is not excluded, and
            // has an active row for the active user.
            ex.projectId == stateManager.activeProject.idKey &&
                    !excludedExperimentIds.contains(ex.experimentId) &&
                    userExperimentIds.contains(ex.experimentId)
        }.map { it as Experiment }
    }

    /**
     * Clears the matched flag on backend conditions of the experiments loaded by this call, so
     * those conditions are checked again on the next evaluation.
     */
    override fun clearSuitableExperiments() {
        for (experiment in loadActiveExperiments()) {
            disableBackendRules(experiment)
        }
    }

    /**
     * The list lives in abTestManager; this class only passes reads and writes through.
     */
    override fun getSuitableExperiments(): List<Long> {
        return abTestManager.getSuitableExperiments()
    }

    /**
     * Returns true only for a known operator paired with a type it supports; any other operator or
     * value type falls through to false, and a parse failure of the rule value is logged and also
     * gives false.
     */
    private fun compareValue(operator: String?, value: String, eventValue: Any?): Boolean {
        try {
            when {
                // The rule value is parsed as a JSON array, e.g. value "[1,2]" with eventValue 2
                // is true; a Version is matched by its version text.
                operator == "IN" -> when (eventValue) {
                    is Int -> return JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is Long -> return JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is Double -> return JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is String -> return JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is JSONArray -> return JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is Version -> return JsonArrayUtils.containsValue(JSONArray(value), eventValue.version)
                }
                operator == "NOT IN" -> when (eventValue) {
                    is Int -> return !JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is Long -> return !JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is Double -> return !JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is String -> return !JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is JSONArray -> return !JsonArrayUtils.containsValue(JSONArray(value), eventValue)
                    is Version -> return !JsonArrayUtils.containsValue(JSONArray(value), eventValue.version)
                }
                // The rule text is parsed to the event value's type, e.g. Int 3 against "5" gives
                // true; for a Version, compareVersions must return exactly -1.
                operator == "<" -> when (eventValue) {
                    is Int -> return eventValue < Integer.parseInt(value)
                    is Long -> return eventValue < java.lang.Long.parseLong(value)
                    is Double -> return eventValue < java.lang.Double.parseDouble(value)
                    is Version -> return VersionCompare.comparator.compareVersions(eventValue.version, value) == -1
                }
                operator == ">" -> when (eventValue) {
                    is Int -> return eventValue > Integer.parseInt(value)
                    is Long -> return eventValue > java.lang.Long.parseLong(value)
                    is Double -> return eventValue > java.lang.Double.parseDouble(value)
                    is Version -> return VersionCompare.comparator.compareVersions(eventValue.version, value) == 1
                }
                operator == "==" -> when (eventValue) {
                    is Int -> return eventValue == Integer.parseInt(value)
                    is Long -> return eventValue == java.lang.Long.parseLong(value)
                    is Double -> return eventValue == java.lang.Double.parseDouble(value)
                    is String -> return eventValue == value
                    is Version -> return VersionCompare.comparator.compareVersions(eventValue.version, value) == 0
                }
                operator == "!=" -> when (eventValue) {
                    is Int -> return eventValue != Integer.parseInt(value)
                    is Long -> return eventValue != java.lang.Long.parseLong(value)
                    is Double -> return eventValue != java.lang.Double.parseDouble(value)
                    is String -> return eventValue != value
                    is Version -> return VersionCompare.comparator.compareVersions(eventValue.version, value) != 0
                }
                // Versions pass when compareVersions returns 1 or 0, which calls the comparator
                // twice with the same arguments.
                operator == ">=" -> when (eventValue) {
                    is Int -> return eventValue >= Integer.parseInt(value)
                    is Long -> return eventValue >= java.lang.Long.parseLong(value)
                    is Double -> return eventValue >= java.lang.Double.parseDouble(value)
                    is Version -> return VersionCompare.comparator.compareVersions(eventValue.version, value) == 1 || VersionCompare.comparator.compareVersions(eventValue.version, value) == 0
                }
                operator == "<=" -> when (eventValue) {
                    is Int -> return eventValue <= Integer.parseInt(value)
                    is Long -> return eventValue <= java.lang.Long.parseLong(value)
                    is Double -> return eventValue <= java.lang.Double.parseDouble(value)
                    is Version -> return VersionCompare.comparator.compareVersions(eventValue.version, value) == -1 || VersionCompare.comparator.compareVersions(eventValue.version, value) == 0
                }
                // Only a Boolean event value is handled; the rule text counts as true only when it
                // reads "true", ignoring case.
                operator == "boolean" -> when (eventValue) {
                    is Boolean -> return eventValue == java.lang.Boolean.parseBoolean(value)
                }
            }
        } catch (e: Exception) {
            Logger.error("compare", e)
            return false
        }

        // Reached when the operator or the value's type has no branch above.
        return false
    }

    /**
     * Touches only BACKEND-sourced conditions; event conditions are never flagged as matched, so
     * they are evaluated on every event.
     */
    private fun disableBackendRules(experiment: Experiment) {
        for (condition in experiment.conditions) {
            if (condition.source == RuleSource.BACKEND)
                condition.isMatched = false
        }
    }

    /**
     * Besides storing the state, rebuilds audienceExperiments and resets backend matches for the
     * current experiments.
     */
    override fun applySettings(audienceState: AudienceState) {
        this.audienceState = audienceState

        val experiments = loadActiveExperiments()
        val tempList = mutableListOf<ExperimentAudience>()
        // The field is pointed at the new list before it is filled, so it ends up holding the
        // filled list, and the old one is dropped even when nothing loads.
        audienceExperiments = tempList
        for (experiment in experiments) {
            val experimentAudience = ExperimentAudience(experiment.experimentId, ArrayList())
            for (condition in experiment.conditions) {
                // Keys are kept once each, e.g. two conditions on the same key add a single entry.
                if (!experimentAudience.values.contains(condition.key)) {
                    experimentAudience.values.add(condition.key)
                }
            }

            // Experiments without conditions get no entry, so lookups for them in the event branch
            // find nothing.
            if (experimentAudience.values.isEmpty()) {
                continue
            }

            tempList.add(experimentAudience)
        }

        // Loads the experiments a second time rather than reusing the list above, so the flags are
        // cleared on that second set of loaded objects.
        for (experiment in loadActiveExperiments()) {
            disableBackendRules(experiment)
        }
    }

    /**
     * Exclusion affects later loads, while the list in abTestManager is trimmed at once; removeAll
     * drops every occurrence of each id.
     */
    override fun removeSuitableExperiments(experimentIds: List<Long>) {
        excludedExperimentIds.addAll(experimentIds)
        val tempList = abTestManager.getSuitableExperiments().toMutableList()
        tempList.removeAll(experimentIds)
        abTestManager.setSuitableExperiments(tempList)
    }

    /**
     * A null event is allowed: event conditions then get no value and fail, while backend
     * conditions are still checked.
     */
    override fun getExperimentIdsForEvent(event: EventObject?): List<Long> {
        val suitableIds = arrayListOf<Long>()
        for (experiment in loadActiveExperiments()) {

            // Such experiments are accepted without looking at their conditions at all.
            if (experiment.noEventRequired) {
                suitableIds.add(experiment.experimentId)
                continue
            }

            // A null result means some condition failed, so the experiment is left out.
            val foundExperimentId = evaluateExperiment(event, experiment) ?: continue

            suitableIds.add(foundExperimentId)
        }
        return suitableIds
    }

    /**
     * Returns the experiment id when every condition is either already matched or passes now, and
     * null at the first condition that has no value or fails; an experiment with no conditions
     * passes.
     */
    private fun evaluateExperiment(event: EventObject?, experiment: Experiment): Long? {
        // Parsed once per experiment, not once per condition.
        val eventJson = event?.let { JSONObject(it.eventJson) }

        for (condition in experiment.conditions) {
            // A backend condition that passed earlier is skipped while its flag stays set, so it
            // is not rechecked against changed state.
            if (condition.isMatched)
                continue

            val param = condition.param
            val eventCode = event?.code

            // The condition's source decides where the value to test comes from.
            val value: Any? = when (condition.source) {
                RuleSource.BACKEND -> {
                    if (!condition.isMatched) {
                        audienceState?.let { state ->
                            val json = JSONObject().apply {
                                // Gathers the audience state into one JSON object so the condition
                                // key and path can address its fields by name.
                                accumulate("displayDiagonal", state.displayDiagonal)
                                accumulate("country", state.country)
                                accumulate("language", state.language)
                                accumulate("source", state.source)
                                accumulate("level", state.level)
                                accumulate("pl", JSONObject(state.profile.json))
                                accumulate("payingUser", state.payingUser)
                                accumulate("lifetime", state.lifetime)
                                accumulate("created", state.created)
                                accumulate("firstVersion", state.firstVersion)
                                accumulate("newUser", state.newUser)
                                accumulate("pCapacity", state.pCapacity)
                                accumulate("pCount", state.pCount)
                                accumulate("pSum", state.pSum)
                                accumulate("sbsCount", state.sbsCount)
                                accumulate("sbsSum", state.sbsSum)
                                accumulate("sbsStatus", state.sbsStatus)
                                accumulate("channel", state.channel)
                                accumulate("campaign", state.campaign)
                            }

                            // When the condition key names no field, the first path element is
                            // used as a top-level field name instead, and the rest of the path is
                            // ignored.
                            if (json.isNull(condition.key)) {
                                condition.path.firstOrNull()?.let {
                                    return@let if (json.isNull(it)) null else
                                        json[it]
                                }
                            } else {
                                // Only an object-valued field is walked with the path; a plain
                                // value under the key gives null, which fails the experiment.
                                val source = json[condition.key]
                                if (source is JSONObject)
                                    extractValue(source, condition.path)
                                else
                                    null
                            }
                        }
                    } else
                        null
                }

                RuleSource.NONE -> null
                RuleSource.EVENT -> {
                    if (eventJson != null && eventCode != null) {
                        // Looks up the key list that applySettings built for this experiment.
                        val experimentAudience = audienceExperiments.firstOrNull { it.experimentId == experiment.experimentId }
                        // The event's code must be one of the experiment's condition keys before
                        // the path is read from the event JSON.
                        if (experimentAudience?.values?.contains(eventCode) == true)
                            extractValue(eventJson, condition.path)
                        else
                            null
                    } else
                        null
                }
            }

            // A missing value fails the whole experiment without calling compareValue.
            if (value != null) {
                val operator = param.operator
                val ruleValue = param.value.toString()

                // Any path that mentions firstVersion wraps the value as a Version, so
                // compareValue uses version ordering instead of number or text rules.
                val finalValue = if (condition.path.contains("firstVersion")) {
                    Version(value.toString())
                } else
                    value

                val matched = compareValue(operator, ruleValue, finalValue)

                // Only backend matches are recorded, because backend state is read from
                // audienceState and not from the event.
                if (matched) {
                    if (condition.source == RuleSource.BACKEND) {
                        condition.isMatched = matched
                    }
                } else
                    return null
            } else
                return null
        }
        // All conditions passed or were already matched.
        return experiment.experimentId
    }

    /**
     * Walks the path one key at a time and returns whatever is reached; an empty path returns the
     * source itself.
     */
    private fun extractValue(source: JSONObject, path: List<String>): Any? {
        var temp: Any? = source
        for (key in path) {
            // If a plain value is reached before the path ends, it is returned as is, e.g. path a,
            // b, c on {"a":{"b":7}} gives 7.
            if (temp !is JSONObject) {
                break
            }
            // A missing key or a JSON null at any step gives null.
            if (temp.isNull(key)) {
                return null
            }
            temp = temp[key]
        }
        return temp
    }

    /**
     * Replaces the list in abTestManager; excluded ids are not applied here.
     */
    override fun setSuitableExperiments(suitableExperiments: List<Long>) {
        abTestManager.setSuitableExperiments(suitableExperiments)
    }

    /**
     * Only lifts the exclusions, so experiments removed earlier appear again in later loads.
     */
    override fun loadSuitableExperiments() {
        excludedExperimentIds.clear()
    }
}
