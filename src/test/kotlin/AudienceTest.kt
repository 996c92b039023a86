/*
 * Tests the audience layer over in-memory Repository instances, the shared AbTestManager, and a
 * TestState that supplies the active user and project 1. Each test drives AbTestController,
 * ExperimentFilter, ExperimentStateManager or ExperimentStarter. It then checks what is left in
 * the repositories: one config row per project, the experiments, and one UserExperiment record per
 * user and experiment. The private helpers read those rows back as sorted experiment ids, so the
 * assertions do not depend on storage order.
 */
import abtest.AbTestManager
import abtest.audience.AbTestController
import abtest.audience.ExperimentFilter
import abtest.audience.ExperimentStarter
import abtest.audience.ExperimentStateManager
import app.version.DefaultParamsCache
import com.devtodev.analytics.internal.domain.EventObject
import com.devtodev.analytics.internal.domain.Project
import com.devtodev.analytics.internal.domain.User
import com.devtodev.analytics.internal.managers.IStateManager
import com.devtodev.analytics.internal.storage.Repository
import model.AudienceState
import model.ConfigData
import model.Experiment
import model.ExperimentMarker
import model.RemoteConfig
import model.RuleSource
import model.UserExperiment
import model.UserProfile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * activeUser is a var so a test can switch users; the project stays fixed at id 1.
 */
class TestState(override var activeUser: User = User(1, "u1", 1)) : IStateManager {
    override val activeProject = Project(1)
}

/** The audience layer wired as Core's services wire it: real repositories and AbTestManager. */
class AudienceTest {
    private val state = TestState()
    private val configs = Repository()
    private val experiments = Repository()
    private val records = Repository()
    /**
     * The repositories go to the controller in the order configs, experiments, user records. The
     * helpers below read the same instances.
     */
    private val api = AbTestController(state, AbTestManager, configs, experiments, records)

    /**
     * Reads every record through getAll with no filters, then keeps one user's.
     */
    private fun records(userId: Long = 1) =
        records.getAll(emptyList()).map { it as UserExperiment }.filter { it.userId == userId }

    /**
     * Only records still marked active count, sorted so the comparison ignores storage order.
     */
    private fun active(userId: Long = 1) = records(userId).filter { it.active }.map { it.experimentId }.sorted()

    private fun stored() = experiments.getAll(emptyList()).map { (it as Experiment).experimentId }.sorted()

    @Test
    fun remoteConfigAndExperimentsAreStoredPerProject() {
        // A second config for the same project replaces the first: version 2 and its JSON are read
        // back, and a single row remains.
        api.updateRemoteConfig(RemoteConfig(1, ConfigData("{}"), emptyList()))
        api.updateRemoteConfig(RemoteConfig(2, ConfigData("""{"a":1}"""), emptyList()))
        assertEquals(2L, api.getConfigVersion())
        assertEquals(ConfigData("""{"a":1}"""), api.getConfig())
        assertEquals(1, configs.getAll(emptyList()).size)

        // Storing experiments creates an active record per experiment for user 1, the active user.
        // User 2 gets records only when ensureUserExperiments runs after the switch.
        api.updateRemoteExperiments(listOf(Experiment(10, updateDate = 1), Experiment(11, updateDate = 1)))
        assertEquals(listOf(10L, 11L), active())
        state.activeUser = User(2, "u2", 1)
        api.ensureUserExperiments()
        assertEquals(listOf(10L, 11L), active(2))
        state.activeUser = User(1, "u1", 1)

        // Excluding turns user 1's records inactive without deleting them.
        api.excludeSuitableExperiments(listOf(10, 11))
        assertEquals(emptyList(), active())
        // Experiment 11 is no longer sent, so it leaves storage along with user 2's record for it.
        // Experiment 10, with a newer updateDate, and the new 12 come back active for user 1,
        // while user 2 gains no record for 12.
        api.updateRemoteExperiments(listOf(Experiment(10, updateDate = 2), Experiment(12, completionDate = 1)))
        assertEquals(listOf(10L, 12L), stored())
        assertEquals(listOf(10L, 12L), active())
        assertEquals(listOf(10L), records(2).map { it.experimentId })

        // Experiment 12 has completionDate 1, a moment long past in milliseconds, so it and user
        // 1's record for it are removed. Experiment 10, with completionDate 0, stays.
        api.removeExpiredExperiments()
        assertEquals(listOf(10L), stored())
        assertEquals(listOf(10L), records().map { it.experimentId })
        // Only user 2's records are deleted; user 1 keeps its record for 10.
        api.clearUserExperiments(listOf(2))
        assertEquals(emptyList(), records(2))
        assertEquals(1, records().size)
    }

    @Test
    fun markerIsPersistedOnTheUsersRecord() {
        api.updateRemoteExperiments(listOf(Experiment(10)))
        val holder = ExperimentStateManager(state, records)
        // setState alone stores nothing: hasState stays false until persistState writes the marker
        // into user 1's record.
        holder.setState(ExperimentMarker(10, "B"))
        assertFalse(holder.hasState())
        holder.persistState()
        assertTrue(holder.hasState())
        // A fresh manager over the same repository reads the marker back, so the marker lives in
        // the record rather than in the manager.
        assertEquals(ExperimentMarker(10, "B"), ExperimentStateManager(state, records).getState())
        assertFalse(holder.hasStateFor(User(2, "u2", 1)))
        // clearState also removes the stored marker, so a fresh manager then finds null.
        holder.clearState()
        assertFalse(holder.hasState())
        assertEquals(null, ExperimentStateManager(state, records).getState())
    }

    @Test
    fun experimentsAreMatchedAgainstAudienceAndEvents() {
        // Builds a condition whose path has a single step.
        fun rule(source: RuleSource, key: String, path: String, op: String, value: Any) =
            Experiment.Condition(source, key, listOf(path), Experiment.Comparison(op, value))
        api.updateRemoteExperiments(
            listOf(
                Experiment(11, conditions = listOf(rule(RuleSource.BACKEND, "user", "language", "==", "de"))),
                Experiment(12, conditions = listOf(rule(RuleSource.EVENT, "win", "score", ">", 10))),
                Experiment(13, noEventRequired = true),
                Experiment(14, conditions = listOf(rule(RuleSource.BACKEND, "user", "level", ">", 5)))
            )
        )
        val filter = ExperimentFilter(experiments, records, state, AbTestManager)
        // With language "de", experiment 11's rule holds and 14's level rule does not. 13 needs no
        // event, and 12 waits for a matching event.
        filter.applySettings(AudienceState(UserProfile(1, emptyMap()), 5.0, "de", 1))
        assertEquals(listOf(11L, 13L), filter.getExperimentIdsForEvent(null))
        // The "win" event with score 11 > 10 adds experiment 12. "lose" with the same score does
        // not, because the rule's key is matched against the event code.
        assertEquals(listOf(11L, 12L, 13L), filter.getExperimentIdsForEvent(EventObject("win", """{"score":11}""")))
        assertEquals(listOf(11L, 13L), filter.getExperimentIdsForEvent(EventObject("lose", """{"score":11}""")))

        // Removal hides 11 from later lookups until loadSuitableExperiments reloads the suitable
        // set.
        filter.removeSuitableExperiments(listOf(11))
        assertEquals(listOf(13L), filter.getExperimentIdsForEvent(null))
        filter.loadSuitableExperiments()
        assertEquals(listOf(11L, 13L), filter.getExperimentIdsForEvent(null))
    }

    @Test
    fun groupValuesArePublishedOverTheDefaults() {
        // One default of each type: String, Int, Double and Boolean.
        val defaults = mapOf("color" to "red", "price" to 10, "rate" to 1.5, "on" to false)
        // The same defaults go to AbTestManager and to the cache that ExperimentStarter reads.
        AbTestManager.updateDefaults(defaults)
        val cache = DefaultParamsCache().apply { defaultParams = defaults }
        api.updateRemoteExperiments(
            listOf(
                Experiment(
                    7, params = listOf(
                        Experiment.Param("price", mapOf("B" to "15")),
                        Experiment.Param("rate", mapOf("B" to "2.5")),
                        Experiment.Param("on", mapOf("B" to "true")),
                        Experiment.Param("extra", mapOf("B" to "x"))
                    )
                )
            )
        )
        val starter = ExperimentStarter(state, AbTestManager, experiments, cache)
        // isStateApplicable returns false here, yet group B's values are published. Each text is
        // converted to its default's type ("15" to 15, "2.5" to 2.5, "true" to true). "extra",
        // which has no default, is left out, and "color" keeps "red" because the experiment sets
        // no value for it.
        assertFalse(starter.isStateApplicable(ExperimentMarker(7, "B")))
        assertEquals(mapOf("color" to "red", "price" to 15, "rate" to 2.5, "on" to true), starter.getEventParams())
        // After reset, the published params are the defaults again.
        starter.reset()
        assertEquals(defaults, starter.getEventParams())
    }
}
