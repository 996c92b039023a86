/*
 * Describes an experiment and the part of it that is kept as a storage row. Only projectId,
 * updateDate and completionDate pass through toList and updateData. experimentId, creationDate,
 * noEventRequired, conditions and params live only in the constructed object. columnFilters sits
 * in the companion, so the same column list is reachable without an instance, and
 * getModelColumnsTypes returns it.
 */
package model

import com.devtodev.analytics.internal.domain.DbModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.containsName
import database.ColumnDef
import database.ColumnFilter
import database.QueryValue

/**
 * An experiment of the remote config. `id` is its storage row; the experiment's own id is
 * experimentId. Dates are in milliseconds; a completionDate of 0 never expires.
 */
class Experiment(
    val experimentId: Long,
    var projectId: Long = 0,
    val creationDate: Long = 0,
    var updateDate: Long = 0,
    var completionDate: Long = 0,
    val noEventRequired: Boolean = false,
    val conditions: List<Condition> = emptyList(),
    val params: List<Param> = emptyList(),
) : DbModel() {
    /**
     * idKey starts at -1, and id reads it, so id stays -1 until storage assigns idKey.
     */
    override var idKey: Long = -1L
    val id: Long
        get() = idKey

    /**
     * A rule: the value found at key and path (the event's code for an event rule), compared by
     * param. A matched backend rule stays matched until the settings are applied again.
     */
    class Condition(
        val source: RuleSource,
        val key: String,
        val path: List<String>,
        val param: Comparison,
        var isMatched: Boolean = false
    )

    /**
     * operator may be null. value keeps whatever type it was given; the tests pass strings such as
     * "de" or "[1,3]" and numbers such as 10.
     */
    class Comparison(val operator: String?, val value: Any)

    /** A parameter's remote value for each group. */
    class Param(val name: String, val values: Map<String, String>)

    override fun getModelColumnsTypes(): List<ColumnFilter> = columnFilters()

    override fun toList() = listOf(
        EventParam("projectId", QueryValue.IdValue(projectId)),
        EventParam("updateDate", QueryValue.LongValue(updateDate)),
        EventParam("completionDate", QueryValue.LongValue(completionDate))
    )

    /**
     * Refreshes only the three stored fields. experimentId and the rule and param lists keep their
     * constructed values.
     */
    override fun updateData(eventParams: MutableList<EventParam>) {
        eventParams.containsName("projectId")?.also { projectId = (it.value as QueryValue.IdValue).value }
        eventParams.containsName("updateDate")?.also { updateDate = (it.value as QueryValue.LongValue).value }
        eventParams.containsName("completionDate")?.also { completionDate = (it.value as QueryValue.LongValue).value }
    }

    companion object {
        /**
         * Declares the same four columns that toList and updateData handle, plus _id.
         */
        fun columnFilters(): List<ColumnFilter> = listOf(
            ColumnFilter("_id", ColumnDef.id),
            ColumnFilter("projectId", ColumnDef.id),
            ColumnFilter("updateDate", ColumnDef.DEFAULT),
            ColumnFilter("completionDate", ColumnDef.DEFAULT)
        )
    }
}

enum class RuleSource { BACKEND, EVENT, NONE }

/** The condition keys of one experiment. */
class ExperimentAudience(val experimentId: Long, val values: MutableList<String>)
