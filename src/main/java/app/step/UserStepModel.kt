/*
 * Database model pairing a user id with a step. toList exposes both as typed query values, and the
 * companion declares the matching column types.
 */
package app.step

import com.devtodev.analytics.internal.domain.DbModel
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.containsName
import database.ColumnDef
import database.ColumnDefInt
import database.ColumnFilter
import database.QueryValue

internal class UserStepModel(override var idKey: Long, private var userId: Long, private var step: Int): DbModel() {

    override fun getModelColumnsTypes(): List<ColumnFilter> = getColumns()

    override fun toList() = listOf(
        EventParam("userId", QueryValue.IdValue(userId)),
        EventParam("step", QueryValue.IntValue(step))
    )

    /**
     * Copies incoming values by name into a fresh param list, then reads userId and step back out
     * of it. Unknown names are ignored, and the casts expect values of the matching QueryValue
     * type.
     */
    override fun updateData(eventParams: MutableList<EventParam>) {
        val list = toList()
        eventParams.forEach { param ->
            list.firstOrNull { it.name == param.name && it.value != param.value }?.also {
                it.value = param.value
            }
        }
        list.containsName("userId")?.also { userId = (it.value as QueryValue.IdValue).value }
        list.containsName("step")?.also { step = (it.value as QueryValue.IntValue).value }
    }

    companion object ColumnTypes {
        fun getColumns(): List<ColumnFilter> {
            val id = ColumnDef.id
            val int = ColumnDefInt.instance

            return listOf(
                ColumnFilter("", id),
                ColumnFilter("userId", id),
                ColumnFilter("step", int)
            )
        }
    }
}
