/*
 * The storage contract Repository implements in memory: rows are DbModel objects, and update and
 * delete pick rows by query params.
 */
package com.devtodev.analytics.internal.storage

import com.devtodev.analytics.internal.domain.DbModel
import database.ColumnFilter
import database.DeleteMode

interface IRepository {
    fun getAll(columns: List<ColumnFilter>): List<DbModel>
    fun insert(model: DbModel)
    fun update(queries: List<EventParam>, model: DbModel)
    fun delete(models: List<DbModel>, queries: List<EventParam>, mode: DeleteMode)
}
