/*
 * Makes the module's two server calls on the ab-config thread, so network waits never hold the
 * incoming queue. A config reply becomes a RemoteConfig for userDataCallback, called right on the
 * ab-config thread, while the user data and any failure are queued onto the incoming thread. An
 * offer reply goes to offerReceivedCallback on the ab-config thread, and a failure schedules
 * offerTimeoutCheck onto the incoming queue. Both calls read the active user when called, not when
 * the request runs.
 */
package com.devtodev.analytics.internal.services

import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.managers.IAbTestManager
import com.devtodev.analytics.internal.managers.IStateManager
import com.devtodev.analytics.internal.network.RequestContent
import com.devtodev.analytics.internal.network.Response
import com.devtodev.analytics.internal.queue.QueueManager
import http.HttpMethod
import model.ConfigData
import model.Experiment
import model.ExperimentOffer
import model.RemoteConfig
import model.RuleSource
import model.SuitableExperiments
import model.UserData
import network.HttpRequest
import network.HttpUrlBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Talks to the server on its own thread: GET config (the remote config and the user's data) and
 * POST offers (a group for one of the suitable experiments). Replies and failures go to the
 * handlers that Core registers.
 */
class AbTestConfigService(
    private val serverUrl: String,
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager
) {
    /**
     * One thread serves both calls, so requests run one at a time in the order asked.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "ab-config").apply { isDaemon = true } }
    /**
     * The slots start as empty lambdas; Core fills them before it queues the first config request.
     */
    var userDataCallback: (RemoteConfig) -> Unit = {}
    var userDataListener: (UserData) -> Unit = {}
    var errorHandler: (Exception) -> Unit = {}
    var offerReceivedCallback: (List<ExperimentOffer>, SuitableExperiments) -> Unit = { _, _ -> }
    var offerTimeoutCheck: () -> Unit = {}

    fun receiveABConfig() {
        val url = HttpUrlBuilder(serverUrl).apply {
            appendPath("config")
            // The userId is URL-encoded, so characters such as & or = can't split the query.
            setQueryParam("userId", URLEncoder.encode(stateManager.activeUser.userId, "UTF-8"))
        }
        executor.execute {
            try {
                // bodyOf throws on any non-result Response; that, malformed JSON, or a missing
                // version or config all land in the catch.
                val reply = JSONObject(bodyOf(HttpRequest(url, HttpMethod.GET, RequestContent(), "").send()))
                val experiments = objects(reply.optJSONArray("experiments")).map { experiment(it) }
                // If userDataCallback throws, the user data is never queued and the error handler
                // gets the exception instead.
                userDataCallback(RemoteConfig(reply.getLong("version"), ConfigData(reply.getJSONObject("config").toString()), experiments))
                // A missing userData object gives a UserData whose every field is null.
                val userData = UserData(reply.optJSONObject("userData") ?: JSONObject())
                QueueManager.runIncoming { userDataListener(userData) }
            } catch (e: Exception) {
                QueueManager.runIncoming { errorHandler(e) }
            }
        }
    }

    /**
     * Asks for a group in one of the suitable experiments. A failed request is handed to the
     * timeout check after a pause, which asks again while the offer wait lasts.
     */
    fun receiveAbBackendOffers() {
        // The ids are read now, on the caller's thread, so the request and the SuitableExperiments
        // passed on name the same list.
        val ids = abTestManager.getSuitableExperiments()
        val request = JSONObject().put("userId", stateManager.activeUser.userId).put("experiments", JSONArray(ids))
        executor.execute {
            try {
                // A blank body counts as no offers, not as an error.
                val reply = JSONArray(bodyOf(post(serverUrl, "offers", request.toString())).ifBlank { "[]" })
                val offers = objects(reply).map { ExperimentOffer(it.getLong("experimentId"), it.getString("group")) }
                // Example: [{"experimentId":3,"group":"A"}] gives one ExperimentOffer(3, "A"); an
                // entry missing either key, or a throwing callback, takes the retry path below.
                offerReceivedCallback(offers, SuitableExperiments(ids))
            } catch (e: Exception) {
                Logger.error("[A/B-Test Module] Offers request failed", e)
                // The check runs 500 ms later on the incoming queue; the pause is scheduled, so it
                // doesn't hold the ab-config thread and other requests run meanwhile.
                executor.schedule({ QueueManager.runIncoming(offerTimeoutCheck) }, RETRY_PAUSE_MS, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * id is required; the dates read as 0 and noEventRequired as false when absent.
     */
    private fun experiment(json: JSONObject) = Experiment(
        experimentId = json.getLong("id"),
        creationDate = json.optLong("creationDate"),
        updateDate = json.optLong("updateDate"),
        completionDate = json.optLong("completionDate"),
        noEventRequired = json.optBoolean("noEventRequired"),
        conditions = objects(json.optJSONArray("conditions")).map {
            val path = it.optJSONArray("path") ?: JSONArray()
            Experiment.Condition(
                RuleSource.valueOf(it.getString("source")),
                it.getString("key"),
                (0 until path.length()).map { i -> path.getString(i) },
                Experiment.Comparison(it.optString("operator", null), it.get("value"))
            )
        },
        params = objects(json.optJSONArray("params")).map {
            val values = it.getJSONObject("values")
            // Each group's value is kept as text: {"A": 5, "B": "x"} becomes A to "5" and B to
            // "x".
            Experiment.Param(it.getString("name"), values.keySet().associateWith { group -> values.get(group).toString() })
        }
    )

    /**
     * A null array gives an empty list, since array!! is reached only when the length is above
     * zero.
     */
    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    private companion object {
        const val RETRY_PAUSE_MS = 500L
    }
}

/**
 * Any outcome but ResponseResult throws with the response in its message, so callers handle every
 * failure in one catch.
 */
internal fun bodyOf(response: Response): String =
    (response as? Response.ResponseResult)?.body ?: throw IOException("Request failed: $response")

/**
 * Posts the JSON text, encoded as UTF-8, with no headers, to serverUrl plus path.
 */
internal fun post(serverUrl: String, path: String, json: String): Response {
    val url = HttpUrlBuilder(serverUrl).apply { appendPath(path) }
    return HttpRequest(url, HttpMethod.POST, RequestContent(json.toByteArray()), "").send()
}
