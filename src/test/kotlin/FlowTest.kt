/*
 * Runs Core end to end against a StubServer that answers from a temporary JSON file. Tests drive
 * users, events and lifecycle changes, then watch three outputs: ResultCallback results in
 * results, Unity listener calls in unity, and the events the server received. data() rewrites the
 * file, so a test can change later replies mid-run. Ordering rests on blocking polls with
 * five-second limits and on drain(), which waits for QueueManager's queued work. After each test,
 * stop() resets the config and shuts the server.
 */
import abtest.ResultCallback
import abtest.Status
import abtest2.AbTestFacade
import app.version.ScreenSize
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.domain.EventObject
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.unitywrapper.DTDAnalyticsUnity
import stubs.StubServer
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** The jobs through Core's start, against the server stand-in on a free localhost port. */
class FlowTest {
    /**
     * Rewritten by data() between steps; deleteOnExit removes it when the JVM ends.
     */
    private val dataFile = File.createTempFile("stub", ".json").apply { deleteOnExit() }
    /**
     * Null until start runs, which lets stop() skip tests that never started Core.
     */
    private var stub: StubServer? = null
    /**
     * Each result is the status plus the exception message, null when there is no exception.
     */
    private val results = LinkedBlockingQueue<Pair<Status, String?>>()
    private val unity = LinkedBlockingQueue<String>()
    private val defaults = mapOf("color" to "red", "price" to 10, "sound" to true)
    /**
     * Group B's values: color and price come from the params that experiment() sets, and sound
     * keeps its default.
     */
    private val group = mapOf("color" to "blue", "price" to 15, "sound" to true)
    private val refused = "[A/B-Test Module] The Server refused to conduct the experiment"

    /**
     * Every call replaces the whole file, so data() with no experiments makes the server offer
     * none. Interpolated values are written as raw JSON.
     */
    private fun data(vararg experiments: String, version: Int = 1, userData: String = "{}", delayMs: Int = 0) =
        dataFile.writeText(
            """{"version":$version,"config":{},"userData":$userData,"replyDelayMs":$delayMs,
            "experiments":[${experiments.joinToString(",")}]}"""
        )

    /**
     * Every experiment has updateDate 1 and the same group-B params. completion 0 keeps it from
     * expiring.
     */
    private fun experiment(id: Long, vararg rules: String, completion: Long = 0, noEvent: Boolean = false) =
        """{"id":$id,"updateDate":1,"completionDate":$completion,"noEventRequired":$noEvent,
        "conditions":[${rules.joinToString(",")}],
        "params":[{"name":"color","values":{"B":"blue"}},{"name":"price","values":{"B":"15"}}]}"""

    /**
     * Matches events with this code whose "n" is at least 1; send() uses n = 1 by default, so
     * plain sends match.
     */
    private fun event(code: String) = """{"source":"EVENT","key":"$code","path":["n"],"operator":">=","value":1}"""

    /**
     * value is inserted raw, so string values must bring their own quotes, as in "\"DE\"".
     */
    private fun backend(key: String, path: String, operator: String, value: String) =
        """{"source":"BACKEND","key":"$key","path":["$path"],"operator":"$operator","value":$value}"""

    /**
     * The Unity listener is registered before Core.start, so the first "received" call is caught.
     * Port 0 starts the server on a free port, and url replaces the server's address when a test
     * needs a failing connection. Both waits are in seconds.
     */
    private fun start(configWait: Double = 5.0, offerWait: Double = 5.0, url: String? = null): AbTestFacade {
        DTDAnalyticsUnity.remoteConfigListener = object : DTDAnalyticsUnity.RemoteConfigListener {
            override fun onReceived(status: Int) {
                unity.add("received $status")
            }

            override fun onPrepareToChange() {
                unity.add("prepare")
            }
        }
        val server = StubServer(0, dataFile).also { stub = it }
        val listener = object : ResultCallback {
            override fun onResult(status: Status, exception: Exception?) {
                results.add(status to exception?.message)
            }
        }
        val abTest = Core.start(url ?: server.url, defaults, listener, ScreenSize(3.0, 4.0), true, configWait, offerWait)
        Core.lifecycle.enterForeground()
        return abTest
    }

    /** Starts and waits until the config is received and handled. */
    private fun started(offerWait: Double = 5.0) = start(offerWait = offerWait).also { await("received 1") }

    /**
     * Every event carries the params {"n": n}.
     */
    private fun send(code: String, n: Int = 1) = Core.eventController.sendEvent(EventObject(code, """{"n":$n}"""))

    /**
     * Returns null when no result comes within 5 s.
     */
    private fun next() = results.poll(5, TimeUnit.SECONDS)

    /**
     * Skips Unity calls until the wanted one arrives and fails if any poll times out. It then
     * drains, so work queued around that call has run before the test continues.
     */
    private fun await(unityCall: String) {
        while (unity.poll(5, TimeUnit.SECONDS).also { it ?: fail("no $unityCall") } != unityCall) continue
        drain()
    }

    /** Waits until the tasks queued so far, and those they queue, have run. */
    private fun drain() = repeat(2) {
        // Each round queues a task that releases the latch. await gives up after 5 s even if that
        // task has not run.
        val latch = CountDownLatch(1)
        QueueManager.runIncoming { latch.countDown() }
        latch.await(5, TimeUnit.SECONDS)
    }

    /**
     * Codes of the events the server received; marked = true keeps only those carrying an abTest
     * field.
     */
    private fun codes(marked: Boolean = false) =
        stub!!.received.filter { it.has("abTest") == marked }.map { it.getString("code") }

    @AfterTest
    fun stop() {
        // A null stub means start never ran, so there is no running Core to reset.
        stub ?: return
        // Core is reached through static members shared by all tests, so its config is reset here.
        // drain lets that work finish before the server stops.
        Core.abTest.resetConfig()
        drain()
        stub?.stop()
    }

    @Test
    fun configIsTheDefaultsThenTheGroupsValues() {
        data(experiment(1, event("a")))
        val abTest = started()
        assertEquals(defaults, abTest.getConfig())
        send("a")
        assertEquals(Status.Success, next()?.first)
        assertEquals(group, abTest.getConfig())
    }

    @Test
    fun remoteConfigIsStoredOnlyWhenItsVersionChanges() {
        data(experiment(1, event("a")))
        started()
        // The server now offers experiment 2 but keeps version 1. Switching to u2 keeps the stored
        // experiment 1, so event "a" asks for an offer that the server, without experiment 1,
        // refuses.
        data(experiment(2, event("b")))
        Core.stateManager.setActiveUser("u2")
        await("received 1")
        send("a")
        assertEquals(Status.Failure to refused, next())

        // With version 2 the new data is stored: "a" no longer matches anything, and "b" gives the
        // one Success.
        data(experiment(2, event("b")), version = 2)
        Core.stateManager.setActiveUser("u3")
        await("received 1")
        send("a")
        send("b")
        assertEquals(Status.Success, next()?.first)
    }

    @Test
    fun configWaitRunningOutReportsNotReceived() {
        // java.util.Timer names its threads "Timer-N". The last check requires that no such thread
        // outlives the config wait.
        val timerThreads = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") } }
        val before = timerThreads()
        // Replies come 600 ms late against a 0.2 s wait, so the listener hears "received 0" once
        // and nothing when the late reply arrives.
        data(delayMs = 600)
        start(configWait = 0.2)
        assertEquals("received 0", unity.poll(5, TimeUnit.SECONDS))
        assertNull(unity.poll(1, TimeUnit.SECONDS))
        assertTrue(before.containsAll(timerThreads()))
    }

    @Test
    fun expiredExperimentsAreRemovedOnReceiveConfig() {
        // Experiment 1's completionDate of 1 is long past, so receiving the config for u2 removes
        // it. "a" then yields no result, and the first result comes from "b".
        data(experiment(1, event("a"), completion = 1), experiment(2, event("b")))
        started()
        Core.stateManager.setActiveUser("u2")
        await("received 1")
        send("a")
        send("b")
        assertEquals(Status.Success, next()?.first)
    }

    @Test
    fun audienceAndEventRulesMatch() {
        // "1.10" is at least "1.2" because versions compare by numeric parts, and 10 > 2. The pl
        // rule is met only once setProfile sets vip.
        val audience = arrayOf(
            backend("user", "country", "==", "\"DE\""),
            backend("user", "displayDiagonal", "==", "5"),
            backend("user", "firstVersion", ">=", "\"1.2\""),
            backend("pl", "vip", "boolean", "\"true\"")
        )
        data(experiment(1, noEvent = true), experiment(2, *audience, event("a")), userData = """{"country":"DE","firstVersion":"1.10"}""")
        val abTest = start()
        Core.stateManager.setProfile(mapOf("vip" to true))
        // Experiment 1 needs no event, so this Success arrives without any event sent.
        assertEquals(Status.Success, next()?.first)
        abTest.resetConfig()
        send("a")
        assertEquals(Status.Success, next()?.first)
    }

    @Test
    fun refusedOfferFailsAndMarksTheExperimentInactive() {
        data(experiment(1, event("a")))
        started()
        // Later replies offer no experiments, so the server refuses the offer for "a". The second
        // "a" yields no result within a second.
        data()
        send("a")
        assertEquals(Status.Failure to refused, next())
        send("a")
        assertNull(results.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun lateOfferFailsAndResetsTheConfig() {
        // The offer reply comes 500 ms late against a 0.2 s offer wait, so it fails with the
        // timeout message and the config stays at the defaults.
        data(experiment(1, event("a")), delayMs = 500)
        val abTest = started(offerWait = 0.2)
        send("a")
        assertTrue(next()!!.second!!.contains("not received within the allotted 0.2 seconds"))
        assertEquals(defaults, abTest.getConfig())
    }

    @Test
    fun failedOfferRequestIsRetriedWhileTheWaitLasts() {
        data(experiment(1, event("a")))
        started()
        val port = URI(stub!!.url).port
        // With the server down the offer request fails. A new StubServer on the same port after
        // 800 ms answers a later attempt within the 5 s wait.
        stub!!.stop()
        send("a")
        Thread.sleep(800)
        stub = StubServer(port, dataFile)
        assertEquals(Status.Success, next()?.first)
    }

    @Test
    fun failedOfferRequestsFailOnceTheWaitRunsOut() {
        data(experiment(1, event("a")))
        // With no server and a 0.3 s wait, the failing requests end with the timeout message.
        started(offerWait = 0.3)
        stub!!.stop()
        send("a")
        assertTrue(next()!!.second!!.contains("not received within"))
    }

    @Test
    fun applyActivatesTheMarkerForTheEventsAfterIt() {
        data(experiment(1, event("a")))
        val abTest = started()
        // Applying before any offer is allowed. After the Success, both "a" and the later "x"
        // reach the server marked, and repeated applies leave group B's values in place.
        abTest.applyConfig()
        send("a")
        assertEquals(Status.Success, next()?.first)
        abTest.applyConfig()
        abTest.applyConfig()
        send("x")
        drain()
        assertEquals(listOf("a", "x"), codes(marked = true))
        assertEquals(group, abTest.getConfig())
    }

    @Test
    fun resetCancelsTheInvolvedOrElseTheSuitableExperiments() {
        // The 300 ms reply delay leaves time to see "prepare" while an offer is still in flight.
        data(experiment(1, event("a")), experiment(2, event("b")), delayMs = 300)
        val abTest = started()
        abTest.resetConfig()
        send("a")
        assertEquals(Status.Success, next()?.first)
        abTest.resetConfig()
        drain()
        assertEquals(defaults, abTest.getConfig())

        send("b")
        await("prepare")
        // Reset while the offer for "b" is pending makes that offer fail, and the config stays at
        // the defaults.
        abTest.resetConfig()
        assertEquals(Status.Failure, next()?.first)
        assertEquals(defaults, abTest.getConfig())
    }

    @Test
    fun goingToTheBackgroundCancelsAnAwaitedOffer() {
        data(experiment(1, event("a")), delayMs = 300)
        started()
        send("a")
        await("prepare")
        Core.lifecycle.enterBackground()
        // Entering the background while an offer is awaited fails it with this message. The event
        // provider is null until the app returns to the foreground.
        assertEquals(Status.Failure to "[A/B-Test Module] Offer refused, because application enter background", next())
        assertNull(Core.eventController.eventProvider)
        Core.lifecycle.enterForeground()
        drain()
        assertNotNull(Core.eventController.eventProvider)
    }

    @Test
    fun userSwitchGoesBackToTheDefaultsOrResumesAStoredMarker() {
        data(experiment(1, event("a")))
        val abTest = started()
        send("a")
        next()
        abTest.applyConfig()
        // Switching to u2 reports Success with the defaults. Switching with an empty id brings
        // back the stored marker and group B's values.
        Core.stateManager.setActiveUser("u2")
        assertEquals(Status.Success, next()?.first)
        assertEquals(defaults, abTest.getConfig())
        Core.stateManager.setActiveUser("")
        assertEquals(Status.Success, next()?.first)
        assertEquals(group, abTest.getConfig())
    }

    @Test
    fun levelAndProfileChangesAskForOffersAgain() {
        // setLevel(3) meets the level rule, and setting vip meets the pl rule. Each change asks
        // for offers again.
        data(experiment(1, backend("user", "level", ">=", "3")), experiment(2, backend("pl", "vip", "boolean", "\"true\"")))
        val abTest = started()
        Core.stateManager.setLevel(3)
        assertEquals(Status.Success, next()?.first)
        abTest.resetConfig()
        Core.stateManager.setProfile(mapOf("vip" to true))
        assertEquals(Status.Success, next()?.first)
    }

    @Test
    fun removedUsersLoseTheirExperimentRecords() {
        data(experiment(1, event("a")))
        val abTest = started()
        send("a")
        next()
        abTest.applyConfig()
        Core.stateManager.removeUsers(listOf(""))
        Core.stateManager.setActiveUser("u2")
        await("received 1")
        assertEquals(group, abTest.getConfig())
    }

    @Test
    fun failedConfigRequestIsReportedAsFailure() {
        data()
        // Binding port 0 and closing it right away leaves a port with nothing listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        val abTest = start(configWait = 0.2, url = "http://localhost:$closedPort")
        assertEquals(Status.Failure, next()?.first)
        assertEquals("received 0", unity.poll(5, TimeUnit.SECONDS))
        assertEquals(defaults, abTest.getConfig())
    }

    @Test
    fun eventsAreReportedAroundAnExperiment() {
        data(experiment(1, event("a")))
        val abTest = started()
        // "x" reaches the server at once. "y" and "a" arrive only after resetConfig, with "y"
        // before "a".
        send("x")
        send("a")
        send("y")
        assertEquals(Status.Success, next()?.first)
        drain()
        assertEquals(listOf("x"), codes())
        abTest.resetConfig()
        drain()
        assertEquals(listOf("x", "y", "a"), codes())
    }

    @Test
    fun facadeBeforeInitializeGivesNoConfigAndOnlyLogs() {
        // A facade not started through Core gives an empty config, and apply and reset do not
        // throw.
        val facade = AbTestFacade()
        facade.applyConfig()
        facade.resetConfig()
        drain()
        assertEquals(emptyMap(), facade.getConfig())
    }
}
