/*
 * Keeps one user's state for one experiment as a storage row. active is written to the runAbility
 * column, and the marker's group alone is written to the involvement column. updateData rebuilds
 * the marker from that group and the record's own experimentId. idKey forwards to id, so assigning
 * the row id updates id itself.
 */
package model

import com.devtodev.analytics.internal.domain.DbModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.containsName
import database.ColumnDef
import database.ColumnFilter
import database.InvolvementType
import database.QueryValue
import database.RunAbilityType

/** The group a user was given in an experiment. */
data class ExperimentMarker(val experimentId: Long, val group: String)

/**
 * A user's record of one experiment: whether it may still run for the user (runAbility) and the
 * marker of the group the user is in (involvement).
 */
class UserExperiment(
    var id: Long,
    var userId: Long,
    var experimentId: Long,
    var active: Boolean,
    var experimentState: ExperimentMarker?
) : DbModel() {
    /**
     * An alias of id: reading or writing either one touches the same field.
     */
    override var idKey: Long
        get() = id
        set(value) {
            id = value
        }

    override fun getModelColumnsTypes() = listOf(
        ColumnFilter("_id", ColumnDef.id),
        ColumnFilter("userId", ColumnDef.id),
        ColumnFilter("experimentId", ColumnDef.DEFAULT),
        ColumnFilter("runAbility", RunAbilityType.DEFAULT),
        ColumnFilter("involvement", InvolvementType.DEFAULT)
    )

    override fun toList() = listOf(
        EventParam("userId", QueryValue.IdValue(userId)),
        EventParam("experimentId", QueryValue.LongValue(experimentId)),
        EventParam("runAbility", QueryValue.BoolValue(active)),
        EventParam("involvement", QueryValue.TextValue(experimentState?.group))
    )

    override fun updateData(eventParams: MutableList<EventParam>) {
        eventParams.containsName("userId")?.also { userId = (it.value as QueryValue.IdValue).value }
        eventParams.containsName("experimentId")?.also { experimentId = (it.value as QueryValue.LongValue).value }
        eventParams.containsName("runAbility")?.also { active = (it.value as QueryValue.BoolValue).value }
        // The marker takes this record's experimentId, so it is read after the experimentId line
        // above. A null involvement clears the marker, for example a row with involvement null
        // gives experimentState null.
        eventParams.containsName("involvement")?.also { param ->
            experimentState = (param.value as QueryValue.TextValue).value?.let { ExperimentMarker(experimentId, it) }
        }
    }
}
