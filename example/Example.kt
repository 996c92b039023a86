// Stands in for an app and its Unity side: starts the kit against the server stand-in, sets the
// Unity side's listener, sends an event that makes the sample experiment suitable, and applies the
// group the server offers.
package example

import abtest.ResultCallback
import abtest.Status
import app.version.ScreenSize
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.domain.EventObject
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.unitywrapper.DTDAnalyticsUnity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Argument: the server's address. */
fun main(args: Array<String>) {
    // configReceived opens when the Unity-side listener hears of the config; the event below is
    // sent only after that, so it follows the config reply.
    val configReceived = CountDownLatch(1)
    val offerDone = CountDownLatch(1)
    DTDAnalyticsUnity.remoteConfigListener = object : DTDAnalyticsUnity.RemoteConfigListener {
        override fun onReceived(status: Int) {
            println("Unity side: config received ($status)")
            configReceived.countDown()
        }

        override fun onPrepareToChange() = println("Unity side: config prepares to change")
    }
    // The callback given here is the one whose report opens offerDone.
    val abTest = Core.start(
        serverUrl = args.getOrElse(0) { "http://localhost:8089" },
        defaults = mapOf("color" to "red", "price" to 10),
        listener = object : ResultCallback {
            override fun onResult(status: Status, exception: Exception?) {
                println("Result: $status ${exception?.message ?: ""}")
                offerDone.countDown()
            }
        },
        screenSize = ScreenSize(2.6, 5.6)
    )
    // Entering the foreground tells every lifecycle listener; the first print shows the config
    // before any offer is applied.
    Core.lifecycle.enterForeground()
    println("Config: ${abTest.getConfig()}")

    check(configReceived.await(10, TimeUnit.SECONDS)) { "no config from the server" }
    // sendEvent only queues the event on the incoming thread, so the offer wait below is what
    // bounds the whole round trip.
    Core.eventController.sendEvent(EventObject("level_up", """{"level": 5}"""))
    check(offerDone.await(10, TimeUnit.SECONDS)) { "no offer from the server" }

    abTest.applyConfig()
    val applied = CountDownLatch(1)
    // The inner task is queued only when the outer one runs, so it lands behind whatever
    // applyConfig queued and behind anything those tasks queued in turn; the latch therefore opens
    // after two passes of the queue.
    QueueManager.runIncoming { QueueManager.runIncoming { applied.countDown() } }
    applied.await(10, TimeUnit.SECONDS)
    println("Config: ${abTest.getConfig()}")
}
