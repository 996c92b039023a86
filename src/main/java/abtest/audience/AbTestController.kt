/*
 * Keeps the active project's A/B-test config row, its experiment rows and per-user experiment
 * records in three repositories. Each read loads a whole table and filters it by the project or
 * user that stateManager reports as active, so switching either changes what every read returns. A
 * remote config is upserted and its version pushed to abTestManager. Remote experiments are diffed
 * against stored ones: new ones are inserted, changed dates are saved, and missing ones are
 * deleted with their user records. Expired experiments are purged the same way, and excluded
 * experiments are marked inactive and dropped from abTestManager's suitable list.
 */
package abtest.audience

import com.devtodev.analytics.internal.managers.IAbTestManager
import com.devtodev.analytics.internal.managers.IStateManager
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.IRepository
import model.ConfigData
import model.RemoteConfig
import model.ConfigEntity
import model.Experiment
import model.UserExperiment
import com.devtodev.analytics.internal.logger.Logger
import database.ColumnDef
import database.ColumnFilter
import database.DeleteMode
import database.InvolvementType
import database.QueryValue
import database.RunAbilityType

/**
 * abTestRepository holds ConfigEntity rows, abTestExperimentsStorage holds Experiment rows and
 * abTestExperimentsStateStorage holds UserExperiment rows; the casts after each getAll expect
 * every repository to return its own row type.
 */
class AbTestController(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestRepository: IRepository,
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository,
) : AbTestApi {

    /**
     * Upserts the active project's config row: getConfigEntity matches by projectId, so a new row
     * is inserted only when none exists for this project yet.
     */
    override fun updateRemoteConfig(remoteConfig: RemoteConfig) {
        val idKey = stateManager.activeProject.idKey
        val configEntity = getConfigEntity()
        if (configEntity == null) {
            abTestRepository.insert(
                ConfigEntity(
                    projectId = idKey,
                    version = remoteConfig.version,
                    config = remoteConfig.config
                )
            )
        } else {
            configEntity.config = remoteConfig.config
            configEntity.version = remoteConfig.version
            // The existing row is rewritten in place by its _id, keeping a single row per project.
            abTestRepository.update(listOf(EventParam("_id", QueryValue.IdValue(configEntity.idKey))), configEntity)
        }
        // The manager's version is set after both the insert and the update path, so it matches
        // what was just stored.
        abTestManager.setConfigVersion(remoteConfig.version)
        // Builds text for the debug log only; a condition with an empty path prints an empty name
        // before its operator and value.
        val info = buildString {
            remoteConfig.experiments.forEach { experiment ->
                append(
                    "\t\t [experimentId: ${experiment.experimentId}" +
                            "\n\t\t updateDate: ${experiment.updateDate}" +
                            "\n\t\t creationDate: ${experiment.creationDate}" +
                            "\n\t\t completionDate: ${experiment.completionDate}" +
                            "\n\t\t conditions:"
                )
                experiment.conditions.forEach { condition ->
                    append(
                        "\n\t\t\t[eventCode: ${condition.key}" +
                                "\n\t\t\tcondition: ${condition.path.lastOrNull() ?: ""} " +
                                "${condition.param.operator} ${condition.param.value}]"
                    )
                }
                append("]\n")
            }
        }
        Logger.debug(
            "[A/B-Test Module] For user [${stateManager.activeUser.userId}] " +
                    "the remote configuration has been received:\n" +
                    "\tcurrent config version: ${remoteConfig.version}\n" +
                    "\texpriments:\n$info",
            null
        )
    }

    /**
     * Returns null when the active project has no stored config row.
     */
    override fun getConfig(): ConfigData? {
        return getConfigEntity()?.config
    }

    /**
     * Like getConfig, reads through getConfigEntity and is null when no row matches the active
     * project.
     */
    override fun getConfigVersion(): Long? {
        return getConfigEntity()?.version
    }

    /**
     * Loads every config row and keeps the first whose projectId equals the active project's
     * idKey, or null when none matches.
     */
    fun getConfigEntity(): ConfigEntity? {
        val activeProject = stateManager.activeProject
        return (abTestRepository.getAll(
            listOf(
                ColumnFilter("_id", ColumnDef.DEFAULT),
                ColumnFilter("projectId", ColumnDef.DEFAULT),
                ColumnFilter("version", ColumnDef.DEFAULT),
                ColumnFilter("userProperties", InvolvementType.DEFAULT)
            )
        ) as List<ConfigEntity>).firstOrNull { it.projectId == activeProject.idKey }
    }

    /**
     * Marks the active user's records for the requested ids inactive, saving each by _id, then
     * drops those ids from the manager's suitable list. Example: suitable [5, 7, 9] with requested
     * [7] becomes [5, 9]; other users' records stay untouched.
     */
    override fun excludeSuitableExperiments(requestedExpIds: List<Long>) {
        val userExperiments = getUserExperiments()
        userExperiments.filter { requestedExpIds.contains(it.experimentId) }
            .forEach {
                it.active = false
                abTestExperimentsStateStorage.update(
                    listOf(EventParam("_id", QueryValue.IdValue(it.id))), it
                )
            }
        val mutableList = abTestManager.getSuitableExperiments().toMutableList()
        // removeAll drops every occurrence, so duplicate entries of a requested id also disappear.
        mutableList.removeAll(requestedExpIds)
        abTestManager.setSuitableExperiments(mutableList)
    }

    /**
     * Returns early on an empty list; otherwise every stored record whose userId is in users is
     * deleted, with no filter on experiment or project.
     */
    override fun clearUserExperiments(users: List<Long>) {
        if (users.isEmpty()) return
        (abTestExperimentsStateStorage.getAll(
                        listOf(
                            ColumnFilter("_id", ColumnDef.DEFAULT),
                            ColumnFilter("userId", ColumnDef.DEFAULT),
                            ColumnFilter("experimentId", ColumnDef.DEFAULT),
                            ColumnFilter("runAbility", RunAbilityType.DEFAULT),
                            ColumnFilter("involvement", InvolvementType.DEFAULT)
                        )
                    ) as List<UserExperiment>).filter { users.contains(it.userId) }
                    .let { deleteUserExperiments(it) }
    }

    /**
     * Builds one _id query per record, in the same order as the records, and hands both lists to a
     * single delete call; an empty list skips storage.
     */
    fun deleteUserExperiments(userExperiments: List<UserExperiment>) {
        if (userExperiments.isEmpty()) return
        val listsOfQueries = mutableListOf<EventParam>()
        userExperiments.forEach { exp ->
            listsOfQueries.add(EventParam("_id", QueryValue.IdValue(exp.id)))
        }
        abTestExperimentsStateStorage.delete(userExperiments, listsOfQueries, DeleteMode.JEST_ONE)
    }

    /**
     * Diffs the remote list against the active project's stored experiments. Example: stored ids
     * [1, 2, 3] and remote [2, 4]. The delete list starts as [1, 2, 3], and 2 is struck when
     * matched. Experiment 4 is inserted, 2 is compared by date, and 1 and 3 are deleted at the
     * end.
     */
    override fun updateRemoteExperiments(remoteExperiments: List<Experiment>) {
        val project = stateManager.activeProject
        val user = stateManager.activeUser
        val storedExperiments = getRemoteExperiments()
        val experimentsForDelete = storedExperiments.map { it.experimentId }.toMutableList()

        remoteExperiments.forEach { newExperiment ->
            experimentsForDelete.remove(newExperiment.experimentId)
            val storedExperiment =
                storedExperiments.find { it.experimentId == newExperiment.experimentId }
            // A new experiment is tagged with the active project and gets an active, stateless
            // record with id -1 for the active user only; ensureUserExperiments adds missing
            // records for whichever user is active later.
            if (storedExperiment == null) {
                newExperiment.projectId = project.idKey
                abTestExperimentsStorage.insert(newExperiment)
                abTestExperimentsStateStorage.insert(
                    UserExperiment(
                        id = -1L,
                        userId = user.idKey,
                        experimentId = newExperiment.experimentId,
                        active = true,
                        experimentState = null
                    )
                )
                // return@forEach only skips to the next remote experiment.
                return@forEach
            }

            // Equal dates mean nothing is written. If either date differs, both are copied and the
            // row is saved, but only a changed updateDate yields an id to reactivate. For example,
            // a completionDate moving from 100 to 200 with the same updateDate saves the row and
            // yields null.
            val activateExperiment: Long? = if (storedExperiment.completionDate == newExperiment.completionDate &&
                storedExperiment.updateDate == newExperiment.updateDate
            ) {
                null
            } else {
                val idToActivate = if (storedExperiment.updateDate != newExperiment.updateDate) storedExperiment.experimentId else null
                storedExperiment.completionDate = newExperiment.completionDate
                storedExperiment.updateDate = newExperiment.updateDate
                abTestExperimentsStorage.update(
                    listOf(EventParam("_id", QueryValue.IdValue(storedExperiment.id))),
                    storedExperiment
                )
                idToActivate
            }

            // Re-enables the active user's record for that experiment, if one exists, so an
            // updated experiment returns after excludeSuitableExperiments marked it inactive.
            activateExperiment?.let { experimentId ->
                getUserExperiments().find { origin ->
                    origin.experimentId == experimentId
                }?.let {
                    it.active = true
                    abTestExperimentsStateStorage.update(
                        listOf(EventParam("_id", QueryValue.IdValue(it.id))), it
                    )
                }
            }
        }
        // Deletes experiments that vanished from the remote list, then their records for every
        // user, not just the active one.
        storedExperiments.filter { experimentsForDelete.contains(it.experimentId) }
            .also { deleteExperiments(it) }
        val userExperimentsForRemove = (abTestExperimentsStateStorage.getAll(
            listOf(
                ColumnFilter("_id", ColumnDef.DEFAULT),
                ColumnFilter("userId", ColumnDef.DEFAULT),
                ColumnFilter("experimentId", ColumnDef.DEFAULT),
                ColumnFilter("runAbility", RunAbilityType.DEFAULT),
                ColumnFilter("involvement", InvolvementType.DEFAULT)
            )
        ) as List<UserExperiment>).filter { experimentsForDelete.contains(it.experimentId) }
        deleteUserExperiments(userExperimentsForRemove)
    }

    /**
     * Same batching as deleteUserExperiments, applied to experiment rows; an empty list skips
     * storage.
     */
    fun deleteExperiments(experiments: List<Experiment>) {
        if (experiments.isEmpty()) return
        val listsOfQueries = mutableListOf<EventParam>()
        experiments.forEach { exp ->
            listsOfQueries.add(EventParam("_id", QueryValue.IdValue(exp.id)))
        }
        abTestExperimentsStorage.delete(experiments, listsOfQueries, DeleteMode.JEST_ONE)
    }

    /**
     * Removes the active project's experiments whose completionDate is earlier than
     * System.currentTimeMillis, so the date is read in milliseconds. A completionDate of 0 is
     * never treated as expired. Example: completionDate 1000 with the clock at 2000 is removed.
     */
    override fun removeExpiredExperiments() {
        getRemoteExperiments().filter { System.currentTimeMillis() > it.completionDate && it.completionDate != 0L }
            .also { remoteExperiments ->
                val experimentsForDelete = remoteExperiments.map { it.experimentId }
                // Experiment rows go first, then every user's records for the same ids; when
                // nothing expired, both deletes return early.
                deleteExperiments(remoteExperiments)
                val userExperimentsForRemove = (abTestExperimentsStateStorage.getAll(
                            listOf(
                                ColumnFilter("_id", ColumnDef.DEFAULT),
                                ColumnFilter("userId", ColumnDef.DEFAULT),
                                ColumnFilter("experimentId", ColumnDef.DEFAULT),
                                ColumnFilter("runAbility", RunAbilityType.DEFAULT),
                                ColumnFilter("involvement", InvolvementType.DEFAULT)
                            )
                        ) as List<UserExperiment>).filter { experimentsForDelete.contains(it.experimentId) }
                deleteUserExperiments(userExperimentsForRemove)
            }
    }

    /**
     * Reads every experiment row and keeps only those tagged with the active project's idKey.
     */
    fun getRemoteExperiments(): List<Experiment> {
        val project = stateManager.activeProject
        return (abTestExperimentsStorage.getAll(Experiment.columnFilters()) as List<Experiment>)
                    .filter { it.projectId == project.idKey }
    }

    /**
     * Reads every record and keeps the active user's, with no filter on project.
     */
    fun getUserExperiments(): List<UserExperiment> {
        val activeUser = stateManager.activeUser
        return (abTestExperimentsStateStorage.getAll(
            listOf(
                ColumnFilter("_id", ColumnDef.DEFAULT),
                ColumnFilter("userId", ColumnDef.DEFAULT),
                ColumnFilter("experimentId", ColumnDef.DEFAULT),
                ColumnFilter("runAbility", RunAbilityType.DEFAULT),
                ColumnFilter("involvement", InvolvementType.DEFAULT)
            )
        ) as List<UserExperiment>).filter { it.userId == activeUser.idKey }
    }

    /**
     * Re-pushes the stored version to the manager; nothing is set when the project has no config
     * row.
     */
    override fun syncConfigVersion() {
        getConfigEntity()?.version?.let { abTestManager.setConfigVersion(it) }
    }

    /**
     * Adds an active, stateless record for each of the project's experiments that the active user
     * lacks, so after a user switch that user has a record per experiment; existing records keep
     * their active flag and state.
     */
    override fun ensureUserExperiments() {
        val activeUser = stateManager.activeUser
        val userExperiments = getUserExperiments()
        val allUserExperimentsIds = userExperiments.map { it.experimentId }
        val allExperimentsIds = getRemoteExperiments().map { it.experimentId }
        allExperimentsIds.forEach { experimentId ->
            if (!allUserExperimentsIds.contains(experimentId)) {
                abTestExperimentsStateStorage.insert(
                    UserExperiment(
                        id = -1L,
                        userId = activeUser.idKey,
                        experimentId = experimentId,
                        active = true,
                        experimentState = null
                    )
                )
            }
        }
    }
}
