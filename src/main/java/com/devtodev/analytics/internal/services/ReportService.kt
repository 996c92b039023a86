/*
 * Buffers report items and posts them as one JSON array.
 */
package com.devtodev.analytics.internal.services

import com.devtodev.analytics.internal.network.Response
import org.json.JSONArray
import org.json.JSONObject
import report.JsonItem

/**
 * Buffers report items; sendBufferedEvents posts them to the server's events path and keeps
 * them when the post fails.
 */
class ReportService(private val serverUrl: String) {
    private val buffer = mutableListOf<JsonItem>()

    /**
     * add and sendBufferedEvents share one lock, so an item added during a post waits and can't be
     * cleared unsent.
     */
    @Synchronized
    fun add(item: JsonItem) {
        buffer.add(item)
    }

    @Synchronized
    fun sendBufferedEvents() {
        if (buffer.isEmpty()) return
        // Each item's JSON gains its code: {"level":5} with code level_up becomes
        // {"level":5,"code":"level_up"}.
        val items = JSONArray(buffer.map { JSONObject(it.json).put("code", it.code) })
        if (post(serverUrl, "events", items.toString()) is Response.ResponseResult) buffer.clear()
    }
}
