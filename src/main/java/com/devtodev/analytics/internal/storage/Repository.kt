/*
 * Holds rows in a list, each call under the object's lock. Ids are assigned on insert, and update
 * and delete find rows by the "_id" IdValue params of the query.
 */
package com.devtodev.analytics.internal.storage

import com.devtodev.analytics.internal.domain.DbModel
import database.ColumnFilter
import database.DeleteMode
import database.QueryValue

/**
 * Keeps the model objects themselves in memory: getAll hands back the stored objects, so a change
 * made to a loaded model is seen by the next load. Rows are found by the "_id" values of a query.
 */
class Repository : IRepository {
    private val rows = mutableListOf<DbModel>()
    private var lastId = 0L

    @Synchronized
    override fun getAll(columns: List<ColumnFilter>): List<DbModel> = rows.toList()

    @Synchronized
    override fun insert(model: DbModel) {
        // Example: inserting models with idKey 0, 5, 0 gives 1, 5, 6; an explicit id raises
        // lastId, so later assigned ids pass it.
        if (model.idKey <= 0) model.idKey = ++lastId else lastId = maxOf(lastId, model.idKey)
        rows.add(model)
    }

    @Synchronized
    override fun update(queries: List<EventParam>, model: DbModel) {
        val ids = idsOf(queries)
        // Every matching row copies the model's columns; with no "_id" param, nothing changes.
        rows.filter { it.idKey in ids }.forEach { it.updateData(model.toList().toMutableList()) }
    }

    @Synchronized
    override fun delete(models: List<DbModel>, queries: List<EventParam>, mode: DeleteMode) {
        val ids = idsOf(queries)
        rows.removeAll { it.idKey in ids }
    }

    private fun idsOf(queries: List<EventParam>) =
        queries.filter { it.name == "_id" }.mapNotNull { (it.value as? QueryValue.IdValue)?.value }
}
