/*
 * Every call to sendEvent becomes one task on the incoming queue, so the provider and the report
 * run there in the order the events were sent. The provider may freeze the event it is handed;
 * that same object is then held back until clearFreezedEvent reports it. The marker, the provider
 * and the freeze are plain fields written through IEventController.
 */
package com.devtodev.analytics.internal.managers

import com.devtodev.analytics.internal.domain.EventObject
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.services.ReportService
import model.ExperimentMarker
import org.json.JSONObject

/**
 * The app's events enter through sendEvent: each is handed to the event provider, then buffered
 * for the report unless the provider froze it. While report sending is on, the buffer is sent.
 */
class EventController(private val reportService: ReportService) : IEventController {
    private var provider: ((EventObject) -> Unit)? = null
    private var marker: ExperimentMarker? = null
    private var frozenEvent: EventObject? = null

    override val eventProvider: ((EventObject) -> Unit)?
        get() = provider
    override var isReportSendingEnable = true
        private set

    fun sendEvent(event: EventObject) = QueueManager.runIncoming {
        provider?.invoke(event)
        // Compared by identity: an equal but separate event object is still reported.
        if (frozenEvent !== event) report(event)
    }

    /** Buffers the event, carrying the experiment marker when one is set. */
    private fun report(event: EventObject) {
        val item = marker?.let {
            val abTest = JSONObject().put("experimentId", it.experimentId).put("group", it.group)
            // Example: marker (7, "B") turns {"level": 5} into
            // {"level":5,"abTest":{"experimentId":7,"group":"B"}}; eventJson must be a JSON
            // object, or JSONObject throws.
            EventObject(event.code, JSONObject(event.eventJson).put("abTest", abTest).toString())
        } ?: event
        reportService.add(item)
        // While sending is off, items stay in the buffer and go out with the next report made
        // while sending is on.
        if (isReportSendingEnable) reportService.sendBufferedEvents()
    }

    override fun setEventProvider(provider: ((EventObject) -> Unit)?) {
        this.provider = provider
    }

    override fun setExperimentMarker(marker: ExperimentMarker?) {
        this.marker = marker
    }

    override fun freezeEvent(event: EventObject) {
        frozenEvent = event
    }

    /** Releases the frozen event to the report and returns it. */
    override fun clearFreezedEvent(): EventObject? = frozenEvent?.also {
        // Cleared before reporting, so the event is no longer frozen when report runs.
        frozenEvent = null
        report(it)
    }

    override fun startReportSending() {
        isReportSendingEnable = true
    }

    override fun stopReportSending() {
        isReportSendingEnable = false
    }
}
