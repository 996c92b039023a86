/*
 * Maps one project's remote config to and from a storage row. toList gives the projectId, version
 * and config JSON text, and getModelColumnsTypes declares the matching columns. updateData reads
 * back whichever of those names a row carries and leaves absent ones unchanged. RemoteConfig,
 * ExperimentOffer and SuitableExperiments only hold what the server sends or is asked for; nothing
 * here stores them.
 */
package model

import com.devtodev.analytics.internal.domain.DbModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.containsName
import database.ColumnDef
import database.ColumnFilter
import database.QueryValue

/** The remote config as it is stored for one project. */
class ConfigEntity(var projectId: Long, var version: Long, var config: ConfigData) : DbModel() {
    /**
     * Starts at -1. toList leaves _id out, so the row id reaches this object only by assigning
     * idKey.
     */
    override var idKey: Long = -1L

    override fun getModelColumnsTypes() = listOf(
        ColumnFilter("_id", ColumnDef.id),
        ColumnFilter("projectId", ColumnDef.id),
        ColumnFilter("version", ColumnDef.DEFAULT),
        ColumnFilter("config", ColumnDef.DEFAULT)
    )

    override fun toList() = listOf(
        EventParam("projectId", QueryValue.IdValue(projectId)),
        EventParam("version", QueryValue.LongValue(version)),
        EventParam("config", QueryValue.TextValue(config.json))
    )

    override fun updateData(eventParams: MutableList<EventParam>) {
        // Each cast expects the value type that toList wrote under the same name, for example
        // IdValue for projectId and LongValue for version.
        eventParams.containsName("projectId")?.also { projectId = (it.value as QueryValue.IdValue).value }
        eventParams.containsName("version")?.also { version = (it.value as QueryValue.LongValue).value }
        // A null config text becomes "{}", so config always holds some JSON text after a read.
        eventParams.containsName("config")?.also { config = ConfigData((it.value as QueryValue.TextValue).value ?: "{}") }
    }
}

/** The config object of the server's reply, as JSON text. */
data class ConfigData(val json: String)

/** The server's reply to the config request. */
class RemoteConfig(val version: Long, val config: ConfigData, val experiments: List<Experiment>)

/** The group the server gave the user in an experiment. */
class ExperimentOffer(val experimentId: Long, val group: String)

/** The experiments that an offers request asked for. */
class SuitableExperiments(val experiments: List<Long>)
